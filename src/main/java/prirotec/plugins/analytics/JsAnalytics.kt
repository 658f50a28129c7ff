/*
 * Exposes the device snapshot to JavaScript as a promise-based plug-in function, which PluginApi
 * reaches through its two-argument call.
 */
package prirotec.plugins.analytics

import android.webkit.WebView
import prirotec.webview.PromiseJS
import prirotec.webview.activity
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun WebView.getAnalyticsData(
    promiseId: String
) {
    try {
        val data: AnalyticsData = Analytics.getDeviceData(context)
        // The snapshot is gathered on the calling thread, and resolution is then posted to the UI
        // thread, where WebView script evaluation has to run. The data is inlined as a JSON
        // literal, and a null activity skips resolution.
        activity?.runOnUiThread {
            evaluateJavascript(
                """
                    try {
                        _nativePromise.resolve('$promiseId', ${Json.encodeToString(data)});
                    } catch (e) {
                        console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                    }
                """.trimIndent(),
                null
            )
        }
    }
    catch (e: Exception) {
        // Any exception while gathering data, such as a missing battery broadcast, rejects the
        // promise with that exception's message.
        PromiseJS.reject(promiseId, this, "Analytics error: ${e.localizedMessage}")
    }
}
