/*
 * Callbacks the WebView client forwards to, each with a default so implementers override only what
 * they need. Network, Safe Browsing and main-frame HTTP errors are reduced to handleLoadError with
 * a recoverable flag and a main-frame flag. The default handleLoadError does nothing. SSL errors
 * are cancelled by default.
 */
package prirotec.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient.ERROR_BAD_URL
import android.webkit.WebViewClient.ERROR_CONNECT
import android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import android.webkit.WebViewClient.ERROR_IO
import android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION
import android.webkit.WebViewClient.ERROR_REDIRECT_LOOP
import android.webkit.WebViewClient.ERROR_TIMEOUT
import android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS
import android.webkit.WebViewClient.ERROR_UNSAFE_RESOURCE
import android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME
import android.webkit.WebViewClient.SAFE_BROWSING_THREAT_BILLING
import android.webkit.WebViewClient.SAFE_BROWSING_THREAT_MALWARE
import android.webkit.WebViewClient.SAFE_BROWSING_THREAT_PHISHING
import android.webkit.WebViewClient.SAFE_BROWSING_THREAT_UNKNOWN
import android.webkit.WebViewClient.SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE

interface WebViewEventHandler {
    /**
     * Returning false lets the WebView load the URL itself.
     */
    fun shouldOverrideUrlLoading(url: Uri?): Boolean { return false }

    fun onPageStarted(url: String, favicon: Bitmap?) { }
    fun onPageFinished(url: String) { }

    fun onProgressChanged(progress: Int) { }

    fun onLoadError(errorCode: Int?, description: String?, url: String?, isForMainFrame: Boolean?) {
        // Connectivity-type failures are marked recoverable, and bad URLs, handshake, auth,
        // redirect and Safe Browsing failures are not. Any other code, including null, is dropped
        // without a call.
        when (errorCode) {
            ERROR_CONNECT,
            ERROR_HOST_LOOKUP,
            ERROR_IO,
            ERROR_TIMEOUT,
            ERROR_TOO_MANY_REQUESTS
            -> {
                // Inside a matched branch errorCode is non-null, so it becomes its decimal text. A
                // null isForMainFrame is treated as a subframe.
                handleLoadError(
                    true,
                    isForMainFrame ?: false,
                    errorCode.toString(),
                    description
                )
            }

            ERROR_BAD_URL,
            ERROR_FAILED_SSL_HANDSHAKE,
            ERROR_PROXY_AUTHENTICATION,
            ERROR_REDIRECT_LOOP,
            ERROR_UNSAFE_RESOURCE,
            ERROR_UNSUPPORTED_AUTH_SCHEME,
            SAFE_BROWSING_THREAT_BILLING,
            SAFE_BROWSING_THREAT_MALWARE,
            SAFE_BROWSING_THREAT_PHISHING,
            SAFE_BROWSING_THREAT_UNKNOWN,
            SAFE_BROWSING_THREAT_UNWANTED_SOFTWARE
            -> {
                handleLoadError(
                    false,
                    isForMainFrame ?: false,
                    errorCode.toString(),
                    description
                )
            }
        }
    }

    /**
     * No-op by default, so errors are ignored unless an implementer overrides this.
     */
    fun handleLoadError(isRecoverable: Boolean, isForMainFrame: Boolean, errorCode: String?, description: String?) {}

    /**
     * Cancelling stops the load instead of continuing past the certificate error.
     */
    fun onSslError(handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel()
    }

    /**
     * Only main-frame HTTP errors count, always as recoverable and without a description. Errors
     * on subresources are ignored.
     */
    fun onHttpError(statusCode: Int?, request: WebResourceRequest?) {
        if (request?.isForMainFrame == true) {
            handleLoadError(true, true, statusCode?.toString(), null)
        }
    }
}
