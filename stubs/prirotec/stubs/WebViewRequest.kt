// Stands in for the request that Chromium's WebView hands to WebViewClient, which Robolectric's
// WebView (it loads nothing) never makes.
package prirotec.stubs

import android.net.Uri
import android.webkit.WebResourceRequest

class WebViewRequest(
    private val url: String,
    private val method: String = "GET",
    private val mainFrame: Boolean = true
) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = mapOf("Accept" to "text/html")
}
