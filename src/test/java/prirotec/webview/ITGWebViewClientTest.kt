package prirotec.webview

import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prirotec.app.LaunchActivity
import prirotec.nativecore.R
import prirotec.stubs.PageServer
import prirotec.stubs.WebViewRequest

@RunWith(RobolectricTestRunner::class)
class ITGWebViewClientTest {

    /**
     * openWithLatestGames is passed as an intent extra; when it is true, the client appends one
     * more script after the usual ones.
     */
    private fun mainMenuWebView(openWithLatestGames: Boolean): WebView =
        Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("openWithLatestGames", openWithLatestGames))
            .setup().get().findViewById(R.id.webview)

    private fun tags(vararg scripts: String) =
        scripts.joinToString("") { "<script src=\"asset://support/scripts/$it\"></script>" }

    @Test
    fun mainFramePagesGetTheConfiguredScriptsAheadOfTheirOwn() {
        val webView = mainMenuWebView(false)
        val base = webView.context.getString(R.string.ENVIRONMENT_ENDPOINT_URL)
        PageServer(base).use {
            val client = shadowOf(webView).webViewClient
            val response = client.shouldInterceptRequest(webView, WebViewRequest("${base}lobby"))
            assertEquals(200, response.statusCode)
            assertEquals("text/html", response.mimeType)
            assertEquals("utf-8", response.encoding)
            // PageServer's X-Page-Path header is passed through, which shows the page came from
            // the server fetch.
            assertEquals("/lobby", response.responseHeaders["x-page-path"])
            val scripts = tags("compatibility/promise.js", "geolocation/api.js", "share/api.js", "window/open.js", "window/support.js")
            // The tags go directly after <head>, so they run before the page's own /app.js script.
            assertEquals(PageServer.page("/lobby").replace("<head>", "<head>$scripts"), response.data.reader().readText())

            // Null leaves the request to the WebView. Neither the page's script nor a POST to a
            // page is intercepted.
            assertNull(client.shouldInterceptRequest(webView, WebViewRequest("${base}app.js")))
            assertNull(client.shouldInterceptRequest(webView, WebViewRequest("${base}lobby", method = "POST")))

            val latestGames = mainMenuWebView(true)
            val html = shadowOf(latestGames).webViewClient
                .shouldInterceptRequest(latestGames, WebViewRequest("${base}lobby")).data.reader().readText()
            assertEquals(PageServer.page("/lobby").replace("<head>", "<head>$scripts${tags("window/openWithLatestGames.js")}"), html)
        }
    }

    @Test
    fun assetSchemeServesScriptsAndAnswersMissingOnesWith404() {
        val webView = mainMenuWebView(false)
        val client = shadowOf(webView).webViewClient
        val script = client.shouldInterceptRequest(webView, WebViewRequest("asset://support/scripts/share/api.js", mainFrame = false))
        assertEquals(200, script.statusCode)
        assertEquals("application/javascript", script.mimeType)
        assertEquals(webView.context.assets.open("support/scripts/share/api.js").reader().readText(), script.data.reader().readText())
        // A missing asset yields a 404 response rather than null.
        assertEquals(404, client.shouldInterceptRequest(webView, WebViewRequest("asset://support/scripts/nope.js", mainFrame = false)).statusCode)
    }
}
