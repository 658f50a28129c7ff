// navigator.share opens the native share sheet; the promise resolves when it closes.
navigator.share = function (data) {
    data = data || {};
    return window._nativeCall("prirotec.plugins.share.JsShareDialogKt#share", {
        content: data.text || data.url || "",
        title: data.title || null
    });
};
