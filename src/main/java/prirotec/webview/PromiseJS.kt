/*
 * Settles promises held by a page-side _nativePromise object, each identified by a uuid string, by
 * evaluating script in the WebView. The script runs on the UI thread of the WebView's activity,
 * and nothing runs when no activity can be found. Values are JSON-encoded with
 * kotlinx.serialization. A failure inside the page is caught there and logged as a console warning
 * rather than surfacing in Kotlin.
 */
package prirotec.webview

import android.webkit.WebView

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object PromiseJS {
    /**
     * Must be reified so Json.encodeToString can find T's serializer at the call site. For
     * example, data listOf(1, 2) produces _nativePromise.resolve('id', [1,2]).
     */
    inline fun <reified T> resolve(uuid: String, webView: WebView, data: T) {
        webView.activity?.runOnUiThread {
            webView.evaluateJavascript(
                """
                    try {
                        _nativePromise.resolve('$uuid', ${Json.encodeToString(data)});
                    } catch (e) {
                        console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                    }
                """.trimIndent(),
                null
            )
        }
    }

    /**
     * Only the id is passed, for promises that carry no value.
     */
    fun resolve(uuid: String, webView: WebView) {
        webView.activity?.runOnUiThread {
            webView.evaluateJavascript(
                """
                try {
                    _nativePromise.resolve('$uuid');
                } catch (e) {
                    console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                }
            """.trimIndent(),
                null
            )
        }
    }

    /**
     * The message is encoded as a JSON string literal, so its quotes and newlines are escaped
     * before entering the script.
     */
    fun reject(uuid: String, webView: WebView, errorMessage: String) {
        webView.activity?.runOnUiThread {
            webView.evaluateJavascript(
                """
                try {
                    _nativePromise.reject('$uuid', ${Json.encodeToString(errorMessage)});
                } catch (e) {
                    console.warn("Native promise failed to reject! The JS context may have changed.", e);
                }
            """.trimIndent(),
                null
            )
        }
    }
}
