// window.open first tells the native side which URL the new window is for, so it can route it.
(function () {
    var open = window.open;
    window.open = function (url) {
        if (url) window._nativeWebView.notifyIntentToOpen(new URL(url, location.href).href);
        return open.apply(window, arguments);
    };
})();
