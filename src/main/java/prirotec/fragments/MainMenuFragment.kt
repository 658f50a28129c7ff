/*
 * Main-menu web-view fragment. Each time forceInflate runs, it builds a start URL from its
 * arguments, loads it, and registers a listener that passes every DeeplinkEvent to the page as a
 * "deeplink" DOM event. The listener is removed in onDestroy. A loading overlay is shown when a
 * page starts or when a URL stays in the web view, and is hidden on a successful load. The
 * navigateTo_ methods return action ids that EarlyInflateInterface.navigateTo looks up by name.
 */
package prirotec.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import prirotec.common.events.DeeplinkEvent
import prirotec.common.events.Event
import prirotec.nativecore.R
import prirotec.ui.hide
import prirotec.ui.show

import org.json.JSONObject

import java.net.URLEncoder

class MainMenuFragment: ProgressWebViewFragment() {

    override fun forceInflate(inflater: LayoutInflater): View?
        = forceInflate(R.layout.fragment_mainmenu, inflater).also {
            this.arguments?.let { args ->
                var extras = "#nativelauncher=1&version=${args.get("version")}&session=${args.get("session")}&install=${args.get("install")}&ppid=${args.get("ppid")}&os=android"
                args.getString("link")?.let {
                    // Encoding keeps any ?, & or # inside the link within this one parameter.
                    extras += "&link=${URLEncoder.encode(it, "utf-8")}"
                }
                loadUrl("${args.get("url")}${extras}")
                Event.addListener(DeeplinkEvent::class.qualifiedName!!, { event: DeeplinkEvent ->
                    // The deeplink path is quoted as a JS string literal so it cannot break out of the script
                    webView.evaluateJavascript("""
                    dispatchEvent(new CustomEvent("deeplink",{detail:{path:${JSONObject.quote(event.intent.data.toString())}}}))
                """.trimIndent(), null)
                }.also { deeplinkListener = it })
            }
        }

    /**
     * Set in forceInflate; removed when this fragment is destroyed, so a later deeplink reaches
     * only the live main menu.
     */
    private var deeplinkListener: ((DeeplinkEvent) -> Unit)? = null

    override fun onDestroy() {
        deeplinkListener?.let { Event.removeListener(it) }
        super.onDestroy()
    }

    override fun shouldOverrideUrlLoading(url: Uri?): Boolean =
        if (super.shouldOverrideUrlLoading(url)) {
            true
        } else {
            loadingOverlay?.show()
            false
        }

    override fun onPageStarted(url: String, favicon: Bitmap?) {
        loadingOverlay?.show()
        super.onPageStarted(url, favicon)
    }

    override fun onLoadSuccessful() {
        super.onLoadSuccessful()
        loadingOverlay?.hide()
    }

    /**
     * The lazy value is cached on first access, so a read made before the view exists stays null
     * for good.
     */
    private val loadingOverlay by lazy { view?.findViewById<FrameLayout>(R.id.activityIndicator) }

    //Looked up by name as navigateTo_<destination> when navigating to a destination
    fun navigateTo_play() = R.id.action_mainmenu_to_frameworkgame
    fun navigateTo_legacy() = R.id.action_mainmenu_to_legacy
    fun navigateTo_legacylandscape() = R.id.action_mainmenu_to_legacyLandscape

}
