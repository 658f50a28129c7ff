package prirotec.webview.injectjs

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import prirotec.common.utils.Logger
import prirotec.common.utils.extensions.applyRequestHeaders
import prirotec.common.utils.extensions.getResponseHeaders
import prirotec.webview.configuration.ScriptConfiguration
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * Fetches main-frame HTML pages itself and puts the configured scripts into them, ahead of the
 * page's own scripts, so the page can reach the native side from its first script on.
 */
class JsInjector(private val context: Context) {

    /**
     * Returns the page with the scripts in it, or null for anything that is not a GET of an
     * http(s) HTML page, so that the WebView loads it itself.
     */
    fun processResponse(request: WebResourceRequest): WebResourceResponse? {
        val scheme = request.url.scheme?.lowercase(Locale.ROOT)
        if (request.method != "GET" || (scheme != "http" && scheme != "https")) return null

        return try {
            val connection = URL(request.url.toString()).openConnection() as HttpURLConnection
            connection.applyRequestHeaders(request.requestHeaders)
            val status = connection.responseCode
            val contentType = connection.contentType ?: ""
            if (!contentType.lowercase(Locale.ROOT).startsWith("text/html")) {
                connection.disconnect()
                return null
            }
            // e.g. "text/html; charset=ISO-8859-1" gives ISO-8859-1; UTF-8 when none is named.
            val charset = Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE).find(contentType)
                ?.groupValues?.get(1)?.trim('"') ?: "UTF-8"
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val html = stream?.use { String(it.readBytes(), charset(charset)) } ?: ""
            // The body changes, so its old length no longer holds.
            val headers = connection.getResponseHeaders() - "content-length"

            WebResourceResponse(
                "text/html",
                charset,
                status,
                connection.responseMessage.takeUnless { it.isNullOrEmpty() } ?: "OK",
                headers,
                ByteArrayInputStream(inject(html).toByteArray(charset(charset)))
            )
        } catch (e: IOException) {
            Logger.e(e)
            null
        }
    }

    private fun inject(html: String): String {
        val tags = ScriptConfiguration.scripts.joinToString("") { "<script src=\"asset://$it\"></script>" }
        // Right after the opening head tag, so before every script of the page; at the very
        // start when the page has no head tag.
        val head = Regex("<head(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(html)
            ?: return tags + html
        return html.substring(0, head.range.last + 1) + tags + html.substring(head.range.last + 1)
    }
}
