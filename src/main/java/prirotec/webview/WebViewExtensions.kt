/*
 * Extension helpers shared by the WebView classes. They apply a default WebView configuration,
 * find the Activity behind a wrapped Context, and dispatch DOM events into the loaded page.
 */
package prirotec.webview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.webkit.WebSettings
import android.webkit.WebView

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * With multiple-window support on, window.open requests go to WebChromeClient.onCreateWindow
 * instead of replacing the current page.
 */
fun WebView.setDefaultConfig() {
    settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        useWideViewPort = true
        minimumFontSize = 1
        minimumLogicalFontSize = 1
        javaScriptCanOpenWindowsAutomatically = true
        allowContentAccess = true
        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        setSupportMultipleWindows(true)
    }
}

/**
 * Unwraps ContextWrapper layers, for example a ContextThemeWrapper around an Activity. It returns
 * null on reaching a context that is neither an Activity nor a wrapper.
 */
fun Context.getActivity(): Activity? {
    var context: Context? = this

    // Unwrap context wrappers until an Activity is found
    while (context != null) {
        if (context is Activity) return context
        context = (context as? ContextWrapper ?: return null).baseContext
    }

    return null
}

/**
 * Recomputed on every access, so it reflects the current context chain.
 */
val WebView.activity: Activity?
    get() = context.getActivity()

/**
 * Calls evaluateJavascript directly, so unlike PromiseJS it must be invoked on the UI thread.
 */
fun WebView.dispatchEvent(
    eventName: String,
    bubbles: Boolean = false,
    cancelable: Boolean = false,
) {
    evaluateJavascript(
        """
                window.dispatchEvent(new Event(
                    "$eventName",
                    {
                        "bubbles": $bubbles,
                        "cancelable": $cancelable
                    }
                ));
            """, null
    )
}

/**
 * The detail is JSON-encoded, so mapOf("a" to 1) reaches listeners as event.detail {"a":1}.
 * Reified T is needed to find its serializer.
 */
inline fun <reified T> WebView.dispatchEvent(
    eventName: String,
    detail: T,
    bubbles: Boolean = false,
    cancelable: Boolean = false,
) {
    evaluateJavascript(
        """
                window.dispatchEvent(new CustomEvent(
                    "$eventName",
                    {
                        "detail": ${Json.encodeToString(detail)},
                        "bubbles": $bubbles,
                        "cancelable": $cancelable
                    }
                ));
            """, null
    )
}
