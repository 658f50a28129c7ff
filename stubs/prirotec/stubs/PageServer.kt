// Stand-in for the web app behind ENVIRONMENT_ENDPOINT_URL and the game URLs: a local page server
// (okhttp's MockWebServer) that serves an HTML page of its own for every path and the page's
// script at /app.js, on the host and port that the URL it is given names.
package prirotec.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.net.URI

class PageServer(url: String) : Closeable {
    val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                if (path == "/app.js") {
                    return MockResponse()
                        .setHeader("Content-Type", "application/javascript")
                        .setBody("document.title = \"Loaded \" + location.pathname;")
                }
                return MockResponse()
                    .setHeader("Content-Type", "text/html; charset=utf-8")
                    .setHeader("X-Page-Path", path)
                    .setBody(page(path))
            }
        }
        val uri = URI(url)
        server.start(InetAddress.getByName(uri.host), uri.port)
    }

    override fun close() = server.shutdown()

    companion object {
        fun page(path: String) =
            "<!DOCTYPE html><html><head><title>$path</title><script src=\"/app.js\"></script></head>" +
                "<body><h1>$path</h1><a href=\"play://game$path\">Play</a></body></html>"
    }
}
