/*
 * Bridges JavaScript promise calls to string key-value storage. Each function decodes a JSON
 * argument into a key (and value for writes). It then reads, writes or removes that key through
 * Context extensions and settles the JS promise named by promiseId. Writes and removals settle via
 * PromiseJS, while reads inject their own script so the stored string becomes the resolved value.
 */
package prirotec.plugins.storage

import android.webkit.WebView
import prirotec.common.utils.Logger
import prirotec.common.utils.extensions.readStringFromStorage
import prirotec.common.utils.extensions.removeStringFromStorage
import prirotec.common.utils.extensions.writeStringToStorage
import prirotec.webview.PromiseJS
import prirotec.webview.activity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun WebView.setStorageItem(promiseId: String, jsonParams: String) {
    try{
        // Malformed JSON or a missing field throws here and lands in the catch, which rejects the
        // promise with the error message.
        val (key, value) = Json.decodeFromString<SetItemParams>(jsonParams)
        context.writeStringToStorage(key, value)
        PromiseJS.resolve(promiseId, this)
    } catch (e: Exception) {
        Logger.e(e)
        PromiseJS.reject(promiseId, this, "Storage write error: ${e.localizedMessage}")
    }
}

fun WebView.getStorageItem(promiseId: String, jsonParams: String) {
    val (key) = Json.decodeFromString<GetItemParams>(jsonParams)
    val data = context.readStringFromStorage(key)
    activity?.runOnUiThread{
        // Both values are JSON-encoded so they embed in the script as quoted, escaped literals.
        evaluateJavascript(
            """
                    try {
                        _nativePromise.resolve(${Json.encodeToString(promiseId)}, ${Json.encodeToString(data)});
                    } catch (e) {
                        console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                    }
                """.trimIndent(), null
        )
    }
}

fun WebView.removeStorageItem(promiseId: String, jsonParams: String) {
    val (key) = Json.decodeFromString<RemoveItemParams>(jsonParams)
    context.removeStringFromStorage(key)
    PromiseJS.resolve(promiseId, this)
}
