/*
 * Checks under Robolectric how the launch activity loads the main-menu page, passes deep links to
 * it and handles a failed load. launch() builds and sets up the activity, with an optional link as
 * the intent data. webView finds its WebView, and stored reads the app's own shared preferences.
 * launchParameters splits the part of the loaded URL after '#' into key-value pairs. The
 * assertions read what Robolectric's WebView shadow recorded: the last loaded URL, the last
 * evaluated script and the reload count.
 */
package prirotec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import prirotec.nativecore.R
import prirotec.stubs.WebViewRequest
import java.net.URLEncoder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so the page has already been
     * loaded when this returns.
     */
    private fun launch(link: String? = null): ActivityController<LaunchActivity> =
        Robolectric.buildActivity(LaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).setData(link?.let { Uri.parse(it) })).setup()

    private val ActivityController<LaunchActivity>.webView get() = get().findViewById<WebView>(R.id.webview)

    /**
     * Reads the preferences named after the package; the result is null when the key is absent.
     */
    private fun stored(context: Context, key: String) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(key, null)

    /**
     * e.g. "...#a=1&b=x" gives {a=1, b=x}; a pair without '=' maps its whole text to itself.
     * associate keeps insertion order.
     */
    private fun launchParameters(url: String) =
        url.substringAfter('#').split("&").associate { it.substringBefore("=") to it.substringAfter("=") }

    @Test
    fun launchLoadsTheMainMenuWithSessionInstallAndLink() {
        val first = launch()
        val firstUrl = shadowOf(first.webView).lastLoadedUrl
        val link = "prirotec://open/games?id=7&tab=new"
        val second = launch(link)
        val secondUrl = shadowOf(second.webView).lastLoadedUrl

        // The prefix fixes the host, the port and the first two parameters, in that order.
        assertTrue(firstUrl, firstUrl.startsWith("http://localhost:18080/#nativelauncher=1&version=1.0.0&session="))
        val (firstParams, secondParams) = launchParameters(firstUrl) to launchParameters(secondUrl)
        // The order of keys is checked as well; a launch without a link has no link key.
        assertEquals(listOf("nativelauncher", "version", "session", "install", "ppid", "os"), firstParams.keys.toList())
        assertEquals("android", firstParams["os"])
        assertTrue(firstParams["ppid"]!!.isNotEmpty())
        // Each launch gets a new session, while install stays the same across launches. The link
        // travels URL-encoded in the fragment and is also stored raw.
        assertNotEquals(firstParams["session"], secondParams["session"])
        assertEquals(firstParams["install"], secondParams["install"])
        assertEquals(URLEncoder.encode(link, "utf-8"), secondParams["link"])
        assertEquals(link, stored(second.get(), "deeplinkingData"))

        second.pause()
        // Pausing sends the page a resign event and resuming an active one. The match includes the
        // script's newline and indentation, so reformatting that script text breaks this check.
        assertTrue(shadowOf(second.webView).lastEvaluatedJavascript.contains("new Event(\n                    \"resign\""))
        second.resume()
        assertTrue(shadowOf(second.webView).lastEvaluatedJavascript.contains("\"active\""))
    }

    @Test
    fun deepLinkWhileRunningIsStoredAndSentToThePage() {
        val controller = launch()
        // A configuration change replaces the main menu; only the new page gets deep links.
        val stale = controller.webView
        // recreate keeps the controller but replaces the activity, so controller.webView now gives
        // the new page's WebView.
        val activity = controller.recreate().get()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("prirotec://promo/spring")))
        assertEquals("prirotec://promo/spring", stored(activity, "deeplinkingData"))
        val script = shadowOf(controller.webView).lastEvaluatedJavascript
        // The link reaches the page as a deeplink CustomEvent, with its slashes escaped as in
        // JSON.
        assertEquals("dispatchEvent(new CustomEvent(\"deeplink\",{detail:{path:\"prirotec:\\/\\/promo\\/spring\"}}))", script.trim())
        assertFalse(shadowOf(stale).lastEvaluatedJavascript.orEmpty().contains("deeplink"))

        // A MAIN intent without data neither clears the stored link nor sends another script.
        controller.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals("prirotec://promo/spring", stored(activity, "deeplinkingData"))
        assertEquals(script, shadowOf(controller.webView).lastEvaluatedJavascript)
    }

    @Test
    fun mainMenuLoadErrorOffersRetryAndTheOverlayFollowsTheLoad() {
        val controller = launch()
        val webView = controller.webView
        val url = shadowOf(webView).lastLoadedUrl
        val overlay = controller.get().findViewById<View>(R.id.activityIndicator)
        val client = shadowOf(webView).webViewClient
        // Starting the page load shows the loading overlay.
        client.onPageStarted(webView, url, null)
        assertEquals(View.VISIBLE, overlay.visibility)

        // A host-lookup failure shows a dialog naming the error code, -2, which is
        // WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(webView, WebViewRequest(url), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The page could not be loaded.\n\nError code: -2", shadowOf(dialog).message.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the retry button queued before the reload count is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Retry reloads the page exactly once and closes the dialog.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(!dialog.isShowing)

        // The overlay must be gone and the WebView shown within one second of simulated time after
        // progress reaches 100.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        // takeIf treats a latest dialog that has been dismissed as no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().takeIf { it.isShowing })
    }
}
