// navigator.geolocation.getCurrentPosition answered by the native geolocation plug-in; an answer
// with a code is a GeolocationPositionError.
(function () {
    navigator.geolocation.getCurrentPosition = function (success, error, options) {
        options = options || {};
        window._nativeCall("prirotec.plugins.geolocation.JsGeolocationKt#locate", {
            enableHighAccuracy: !!options.enableHighAccuracy,
            timeout: isFinite(options.timeout) ? options.timeout : 0,
            maximumAge: isFinite(options.maximumAge) ? options.maximumAge : 0
        }).then(function (answer) {
            if (answer.code !== undefined) {
                if (error) error(answer);
            } else {
                success(answer);
            }
        }, function (e) {
            if (error) error({ code: 2, message: e.message });
        });
    };
})();
