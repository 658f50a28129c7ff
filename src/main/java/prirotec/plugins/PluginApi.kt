/*
 * Routes JavaScript calls from a WebView page to allow-listed plug-in functions by reflection. A
 * page passes a "class#method" reference and a promise id, plus a JSON string in the longer
 * overload. The named function is then invoked with this WebView. Malformed references and unknown
 * classes or methods reject the page's promise through PromiseJS instead.
 */
package prirotec.plugins

import android.webkit.JavascriptInterface
import android.webkit.WebView
import prirotec.webview.PromiseJS
import java.lang.reflect.InvocationTargetException

class PluginApi(private val webView: WebView) {
    /**
     * The plug-in files whose functions a page may call; any other class is "Method not found".
     */
    private val plugins = setOf(
        "prirotec.plugins.storage.JsStorageKt",
        "prirotec.plugins.share.JsShareDialogKt",
        "prirotec.plugins.tracking.JsTrackingKt",
        "prirotec.plugins.analytics.JsAnalyticsKt",
        "prirotec.plugins.deferreddeeplinking.JsDeferredDeeplinkingKt",
        "prirotec.plugins.geolocation.JsGeolocationKt",
        "prirotec.push.JsPushNotificationsKt",
    )

    /**
     * The allow-list is checked before loading, so a class outside the set raises the same
     * ClassNotFoundException as a missing class and ends in the "Method not found" rejection.
     */
    private fun pluginClass(className: String): Class<*> =
        Class.forName(className.takeIf { it in plugins } ?: throw ClassNotFoundException(className))

    @Suppress("SpreadOperator")
    @JavascriptInterface
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun call(methodReference: String, promiseId: String, jsonParams: String) {
        try {
            // A reference without '#' splits into one piece, so destructuring throws
            // IndexOutOfBoundsException; e.g.
            // "prirotec.plugins.analytics.JsAnalyticsKt#getAnalyticsData" yields that class and
            // the method name getAnalyticsData.
            val (className, methodName) = methodReference.split("#")
            // The target is a static file-level function, so invoke ignores its first argument and
            // the second webView becomes the function's WebView receiver. IllegalAccessException
            // and InvocationTargetException are not caught here and pass to the caller.
            pluginClass(className)
                .getMethod(methodName, WebView::class.java, String::class.java, String::class.java)
                .invoke(webView, webView, promiseId, jsonParams)
        } catch (e: IndexOutOfBoundsException) {
            PromiseJS.reject(promiseId, webView, "Incorrect method format: '$methodReference'.")
        } catch (e: ClassNotFoundException) {
            PromiseJS.reject(promiseId, webView, "Method not found: '$methodReference'.")
        } catch (e: NoSuchMethodException) {
            PromiseJS.reject(promiseId, webView, "Method not found: '$methodReference'.")
        }
    }

    /**
     * This overload routes the same way for plug-in functions that take only the WebView and a
     * promise id, with no JSON parameters.
     */
    @Suppress("SpreadOperator")
    @JavascriptInterface
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun call(methodReference: String, promiseId: String) {
        try {
            val (className, methodName) = methodReference.split("#")
            pluginClass(className)
                .getMethod(methodName, WebView::class.java, String::class.java)
                .invoke(webView, webView, promiseId)
        } catch (e: IndexOutOfBoundsException) {
            PromiseJS.reject(promiseId, webView, "Incorrect method format: '$methodReference'.")
        } catch (e: ClassNotFoundException) {
            PromiseJS.reject(promiseId, webView, "Method not found: '$methodReference'.")
        } catch (e: NoSuchMethodException) {
            PromiseJS.reject(promiseId, webView, "Method not found: '$methodReference'.")
        }
    }
}
