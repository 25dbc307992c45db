// Tells the event bridge whether a move is the page's own scroll: it walks from the touched
// element up the DOM to an element that can still scroll in the move's direction, and at the top
// asks the viewer whether the web view itself scrolls (_adobedps_native_overlay.api15CanScroll).
(function() {
    function scrolls(element, dx, dy) {
        var style = window.getComputedStyle(element);
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx === 0 || !/auto|scroll/.test(style.overflowX)) {
                return false;
            }
            return dx < 0 ? element.scrollLeft + element.clientWidth < element.scrollWidth : element.scrollLeft > 0;
        }
        if (!/auto|scroll/.test(style.overflowY)) {
            return false;
        }
        return dy < 0 ? element.scrollTop + element.clientHeight < element.scrollHeight : element.scrollTop > 0;
    }

    window._adobedpsPageScrolls = function(target, dx, dy) {
        for (var element = target; element && element.nodeType === 1 && element !== document.documentElement
                && element !== document.body; element = element.parentNode) {
            if (scrolls(element, dx, dy)) {
                return true;
            }
        }
        if (dx === 0 && dy === 0) {
            return false;
        }
        return _adobedps_native_overlay.api15CanScroll(Math.round(window.pageXOffset), Math.round(window.pageYOffset), dx, dy);
    };
})();
