// The README's start command: `mvn -B -q test -Dtest=AppStart` starts LaunchActivity under
// Robolectric as the launcher does (add -Dlink=<uri> to launch it with a deep link), with the
// local page server standing in for the web app, and prints what the main menu loaded.
package prirotec.stubs

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prirotec.app.LaunchActivity
import prirotec.nativecore.R

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        PageServer(context.getString(R.string.ENVIRONMENT_ENDPOINT_URL)).use {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            System.getProperty("link")?.let { intent.data = Uri.parse(it) }
            val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent).setup().get()
            val webView = activity.findViewById<WebView>(R.id.webview)
            val url = shadowOf(webView).lastLoadedUrl
            println("Main menu loaded: $url")
            // The WebView's own part: the main-frame request goes through the app's client.
            val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, WebViewRequest(url))
            println("Page (${response.statusCode} ${response.mimeType}):")
            println(response.data.bufferedReader().readText())
        }
    }
}
