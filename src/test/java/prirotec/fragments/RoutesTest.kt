/*
 * Checks how the launch activity's WebView screens route a page's request for a new window: a
 * plain link opens in a custom tab, app schemes start activities such as VideoIDActivity, and game
 * schemes open their own navigation destinations. It also covers a game screen's error dialogs and
 * going back from it. open() acts as the page: it may first announce a URL through the
 * _nativeWebView interface, then asks the chrome client for a window with a WebViewTransport
 * message and idles the looper. navHost, destination and screen are read afresh on each use, so
 * they follow navigation.
 */
package prirotec.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.navigation.fragment.NavHostFragment
import com.mivenex.id.VideoIDActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView
import prirotec.app.LaunchActivity
import prirotec.nativecore.R
import prirotec.stubs.WebViewRequest

@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    /**
     * JUnit makes a new test instance for each test, so every test starts from a freshly set-up
     * activity.
     */
    private val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    private val navHost get() = activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
    private val destination get() = navHost.navController.currentDestination?.id
    /**
     * The fragment the navigation host shows at this moment; the cast requires every destination
     * used here to be a WebViewFragment.
     */
    private val screen get() = navHost.childFragmentManager.primaryNavigationFragment as WebViewFragment

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page announces [url] through `_nativeWebView` (null: a tapped link) and asks for a new window. */
    private fun open(web: WebView, url: String?): WebView? {
        url?.let { (shadowOf(web).getJavascriptInterface("_nativeWebView") as WebViewFragment).notifyIntentToOpen(it) }
        val transport = web.WebViewTransport()
        // Whether a window was made must agree with whether the transport got a WebView: a route
        // either hands back a new screen's WebView or returns false.
        val opened = shadowOf(web).webChromeClient.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        idle()
        assertEquals(transport.webView != null, opened)
        return transport.webView
    }

    @Test
    fun pageOpensRoutes() {
        val web = screen.webView
        // With no URL announced, the link is taken from the hit-test result of the tap.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/a"))
        assertNull(open(web, null))
        // The link opens as a custom tab, with a session extra and sharing turned off.
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/a", tab.action to tab.dataString)
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1))

        // A videoid URL starts VideoIDActivity for a result; its query parameter a becomes a
        // string extra, and callback names the page function that gets the result.
        assertNull(open(web, "videoid://record?callback=cb&a=1"))
        shadowOf(activity.application).checkActivities(true) // as a device: no activity for a scheme, nothing starts
        // No activity handles this scheme, so nothing starts and the next recorded start is still
        // the video one.
        assertNull(open(web, "nosuchapp://x?callback=other"))
        val video = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(VideoIDActivity::class.java.name, video.component?.className)
        assertEquals("1", video.getStringExtra("a"))
        // The status extra of the result comes back to the page as a call of cb with a JSON
        // object.
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, Intent().putExtra("status", "submitted"))
        assertEquals("cb({\"status\":\"submitted\"});", shadowOf(web).lastEvaluatedJavascript)

        val gameView = open(web, "play://games/1")
        val game = screen as FrameworkFragment
        assertEquals(R.id.frameworkgame, destination)
        assertEquals("play://games/1", game.requireArguments().getString("URL"))
        assertSame(game.webView, gameView)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)

        // Back from the game screen returns to the main menu.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.mainmenu, destination)
        open(web, "legacy-landscape://games/2")
        assertEquals(R.id.legacyLandscape, destination)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    /**
     * Reports a load error with [code] to [web]'s client and returns the dialog that follows.
     */
    private fun fail(web: WebView, code: Int): AlertDialog {
        shadowOf(web).webViewClient.onReceivedError(web, WebViewRequest("https://example.org/game"), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        })
        idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun gameScreenErrorsAndBack() {
        // The game screen is opened first, so the errors below belong to its WebView.
        open(screen.webView, "play://games/1")
        val web = screen.webView

        // A host-lookup error can be retried: the dialog offers retry and go back, and retry
        // reloads once.
        var dialog = fail(web, WebViewClient.ERROR_HOST_LOOKUP)
        assertEquals(activity.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.go_back), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A bad URL hides retry, leaving only go back.
        dialog = fail(web, WebViewClient.ERROR_BAD_URL)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // A single task is enough for the page to get the gameExit message; the navigation back to
        // the main menu happens only once the rest of the queue runs.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("type: \"gameExit\""))
        idle()
        assertEquals(R.id.mainmenu, destination)
    }
}
