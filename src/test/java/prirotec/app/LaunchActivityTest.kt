package prirotec.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prirotec.nativecore.R
import android.webkit.WebView

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun launchLoadsTheMainMenu() {
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webview)
        val url = shadowOf(webView).lastLoadedUrl
        println(url)
        assertTrue(url.startsWith("http://localhost:18080/#nativelauncher=1&version=1.0.0&session="))
    }
}
