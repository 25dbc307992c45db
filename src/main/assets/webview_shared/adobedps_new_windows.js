// Hands window.open and links with target="_blank" to the viewer
// (_adobedps_native_overlay.openInNewWindow), which opens them outside the page.
(function() {
    if (window._adobedpsNewWindows) {
        return;
    }
    window._adobedpsNewWindows = true;

    function absolute(url) {
        var link = document.createElement('a');
        link.href = url;
        return link.href;
    }

    window.open = function(url) {
        if (url) {
            _adobedps_native_overlay.openInNewWindow(absolute(String(url)));
        }
        return null;
    };

    document.addEventListener('click', function(event) {
        for (var element = event.target; element && element !== document; element = element.parentNode) {
            if (element.tagName === 'A' && element.href && element.target === '_blank') {
                event.preventDefault();
                _adobedps_native_overlay.openInNewWindow(element.href);
                return;
            }
        }
    }, true);
})();
