// The promise bridge to the native side: _nativeCall sends "<class>#<method>" through _nativeApi
// and returns a promise, which the native code settles with _nativePromise.resolve(id, value) or
// _nativePromise.reject(id, message).
(function () {
    if (window._nativePromise) return;
    var pending = {};
    var next = 0;
    function settle(id) {
        var promise = pending[id];
        delete pending[id];
        return promise;
    }
    window._nativePromise = {
        resolve: function (id, value) {
            var promise = settle(id);
            if (promise) promise.resolve(value);
        },
        reject: function (id, message) {
            var promise = settle(id);
            if (promise) promise.reject(new Error(message));
        }
    };
    window._nativeCall = function (ref, params) {
        return new Promise(function (resolve, reject) {
            var id = "promise" + (++next);
            pending[id] = { resolve: resolve, reject: reject };
            if (params === undefined) window._nativeApi.call(ref, id);
            else window._nativeApi.call(ref, id, JSON.stringify(params));
        });
    };
})();
