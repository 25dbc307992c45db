// Reports the page's touches to the viewer (_adobedps_native_overlay.jsEvent), so a move that the
// page does not take becomes the viewer's gesture (a swipe between articles). Each report gives
// the page's scroll position, the move's delta since touchstart and whether the page consumed it.
// Listening on window, the bridge hears an event after the page's own handlers.
(function() {
    if (window._adobedpsEventBridge) {
        return;
    }
    window._adobedpsEventBridge = true;
    var startX = 0, startY = 0;

    function report(event) {
        var touch = event.type === 'touchstart' ? event.touches[0] : event.changedTouches[0];
        if (!touch) {
            return;
        }
        if (event.type === 'touchstart') {
            startX = touch.clientX;
            startY = touch.clientY;
        }
        var dx = Math.round(touch.clientX - startX);
        var dy = Math.round(touch.clientY - startY);
        var consumed = event.defaultPrevented ||
            (window._adobedpsPageScrolls ? window._adobedpsPageScrolls(event.target, dx, dy) : false);
        _adobedps_native_overlay.jsEvent(event.type, Math.round(window.pageXOffset), Math.round(window.pageYOffset), dx, dy, consumed);
    }

    ['touchstart', 'touchmove', 'touchend', 'touchcancel'].forEach(function(type) {
        window.addEventListener(type, report, false);
    });
})();
