/*
 * Routes a WebView's resource requests and lifecycle callbacks to a WebViewEventHandler. Requests
 * with the custom "asset" and "module" schemes are answered with JavaScript read from the app's
 * assets. Main-frame requests with any other scheme go to JsInjector first, and other subframe
 * requests are left to the WebView. Navigation, page start and finish, and network, HTTP and SSL
 * errors are forwarded to the handler, with errors logged first. The deprecated pre-N and pre-M
 * overloads funnel into the same private helpers as their newer versions.
 */
package prirotec.webview

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import prirotec.common.utils.Logger
import prirotec.webview.injectjs.JsInjector

import java.io.FileNotFoundException

class ITGWebViewClient(
    private val webView: WebView,
    private val eventHandler: WebViewEventHandler
) : WebViewClient() {

    /**
     * Built once per client from the WebView's context and reused for every main-frame request.
     */
    private val jsInjector: JsInjector = JsInjector(webView.context)

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return when (request.url.scheme) {
            // Custom scheme to get JS from the assets directory
            "asset" ->
                getJavascriptResourceResponse(view.context, "${request.url.host}${request.url.path}")
            "module" ->
                getJavascriptResourceResponse(view.context, "support/modules/${request.url.host}${request.url.path}")
            else ->
                if (request.isForMainFrame)
                    // A null from the injector falls back to the base class, whose default of null
                    // lets the WebView fetch the page itself.
                    jsInjector.processResponse(request) ?: super.shouldInterceptRequest(view, request)
                else
                    null
        }
    }

    /**
     * The asset stream is handed to the WebView unread, and the wildcard CORS headers let pages
     * from other origins load the script.
     */
    private fun getJavascriptResourceResponse(context: Context, assetPath: String): WebResourceResponse? {
        return try {
            WebResourceResponse(
                "application/javascript",
                "UTF-8",
                200,
                "OK",
                mutableMapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Origin" to "*",
                ),
                context.assets.open(assetPath),
            )
        } catch (e: FileNotFoundException) {
            // Only FileNotFoundException is caught, so a missing asset becomes a 404 while other
            // exceptions still propagate.
            getFileNotFoundResponse()
        }
    }

    /**
     * Has no MIME type, encoding or body, only the status and the same CORS headers as a
     * successful asset response.
     */
    private fun getFileNotFoundResponse() =
        WebResourceResponse(
            null,
            null,
            404,
            "NOT FOUND",
            mutableMapOf(
                "Access-Control-Allow-Origin" to "*",
                "Origin" to "*",
            ),
            null,
        )

    /**
     * A null request passes a null Uri through to the handler.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        return shouldOverrideUrlLoading(request?.url)
    }

    @Suppress("deprecation")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The guard keeps the handler's decision for pre-N devices only. On N and later this
        // overload defers to the base class, because the request overload above handles navigation
        // there.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            shouldOverrideUrlLoading(Uri.parse(url))
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun shouldOverrideUrlLoading(url: Uri?): Boolean {
        return eventHandler.shouldOverrideUrlLoading(url)
    }

    /**
     * The handler is notified before the base class runs. In onPageFinished the order is reversed.
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        eventHandler.onPageStarted(url, favicon)

        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        eventHandler.onPageFinished(url)
    }

    // Deprecated but required below API 23.
    @Suppress("deprecation")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        // On M and later the base request-based overload calls this deprecated one for main-frame
        // errors. The guard keeps those errors from being logged and forwarded twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.e("WebView error! Error code: $errorCode, Desc: $description")

            // I hope this gets the main document URL properly
            val isForMainFrame = webView.url == failingUrl

            // The frame is inferred by comparing the WebView's current URL with the failing URL,
            // and any mismatch is reported as a subframe.
            onReceivedError(errorCode, description, failingUrl, isForMainFrame)
        }

        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
        Logger.e("WebView error! Error code: ${error?.errorCode}, Desc: ${error?.description}, Request: ${request?.url}")

        // Calling toString on a nullable value yields the text "null", so a missing description or
        // request arrives as "null" rather than as null.
        onReceivedError(
            error?.errorCode,
            error?.description.toString(),
            request?.url.toString(),
            request?.isForMainFrame,
        )

        // For main-frame errors this reaches the deprecated overload, which does nothing extra on
        // M and later because of its version guard.
        super.onReceivedError(view, request, error)
    }

    /**
     * Both error overloads converge here, so the handler sees one shape of error regardless of API
     * level.
     */
    private fun onReceivedError(errorCode: Int?, description: String?, failingUrl: String?, isForMainFrame: Boolean?) {
        eventHandler.onLoadError(errorCode, description, failingUrl, isForMainFrame)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        Logger.e("WebView HTTP error! Error code: ${errorResponse?.statusCode}, Request: ${request?.url}")

        eventHandler.onHttpError(errorResponse?.statusCode, request)

        super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler?, error: SslError?) {
        Logger.e("WebView SSL error! Error code: ${error?.primaryError}, Request: ${error?.url}")

        // The SslErrorHandler is passed on so the handler can proceed or cancel.
        eventHandler.onSslError(handler, error)

        super.onReceivedSslError(view, handler, error)
    }
}
