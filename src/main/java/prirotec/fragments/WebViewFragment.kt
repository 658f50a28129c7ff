/*
 * Hosts a WebView in a fragment, setting up its chrome client, its web view client and two
 * JavaScript bridges in onViewReady, and passing pause and resume to the page as "resign" and
 * "active" events. A request to open a new window goes through processNavWithUrl. It uses the URL
 * the page announced through notifyIntentToOpen or, if there is none, the link under the touch.
 * URLs whose scheme is not http or https leave the WebView as a VIEW intent. An optional
 * JavaScript callback receives the launched activity's result extras.
 */
package prirotec.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import prirotec.common.ErrorDialog
import prirotec.common.utils.extensions.back
import prirotec.common.utils.extensions.toJSONString
import prirotec.common.utils.extensions.parameterBundle
import prirotec.common.utils.extensions.startActivityForResult
import prirotec.nativecore.R
import prirotec.nativecore.media.MediaAccess
import prirotec.plugins.PluginApi
import prirotec.webview.ITGWebViewClient
import prirotec.webview.WebViewEventHandler
import prirotec.webview.setDefaultConfig
import prirotec.webview.dispatchEvent

import java.util.Locale

abstract class WebViewFragment : EarlyInflateFragment(), WebViewEventHandler {

    lateinit var webView: WebView
    lateinit var errorDialog: ErrorDialog
    private lateinit var mediaAccess: MediaAccess

    /**
     * Written by notifyIntentToOpen and read by onCreateWindow. Blank means nothing was announced,
     * and it is cleared after every window request so a stale URL is never reused.
     */
    private var windowOpenUrl: String = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created in onAttach so it exists before page progress reaches onProgressChanged. It
        // observes the fragment lifecycle.
        errorDialog = ErrorDialog(context).apply {
            lifecycle.addObserver(this)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Relies on onViewReady having set webView; otherwise the lateinit access throws.
        webView.loadUrl("about:blank")
    }

    override fun onViewReady(view: View) {
        webView = view.findViewById(R.id.webview)

        webView.apply {
            setDefaultConfig()
            addJavascriptInterface(PluginApi(this), "_nativeApi")
            webViewClient = ITGWebViewClient(this, this@WebViewFragment)
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, progress: Int) {
                    this@WebViewFragment.onProgressChanged(progress)
                }

                // New windows are opened in the WebView of the fragment the url navigates to
                override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // The hit test is only a fallback. For example, a tapped phone number 555
                    // gives "tel:555". Hit types not listed leave the URL blank.
                    if(windowOpenUrl.isBlank()) {
                        val hitTestResult = view.hitTestResult
                        when(hitTestResult.type) {
                            WebView.HitTestResult.PHONE_TYPE -> windowOpenUrl = "tel:${hitTestResult.extra}"
                            WebView.HitTestResult.EMAIL_TYPE -> windowOpenUrl = "mailto:${hitTestResult.extra}"
                            WebView.HitTestResult.SRC_ANCHOR_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> windowOpenUrl = hitTestResult.extra?:""
                        }
                    }
                    // processNavWithUrl returns the view of the fragment navigated to. Its WebView
                    // is handed to the transport as the new window. Without one, the method
                    // returns false and the window is not opened.
                    val navView = processNavWithUrl(windowOpenUrl)

                    val webView = navView?.findViewById<WebView>(R.id.webview)
                    windowOpenUrl = ""
                    return webView?.let {
                        val transport = resultMsg.obj as WebView.WebViewTransport
                        transport.webView = it
                        resultMsg.sendToTarget()
                        true
                    } ?: false
                }

                override fun onCloseWindow(window: WebView) {
                    super.onCloseWindow(window)
                    this@WebViewFragment.back()
                }

                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                    mediaAccess.chooseFile(filePathCallback, fileChooserParams)
                    return true
                }
            }
            // Set after the chrome client is built, but onShowFileChooser only reads it later,
            // when the page asks for a file.
            mediaAccess = MediaAccess(webView)
            addJavascriptInterface(this@WebViewFragment, "_nativeWebView")
        }
    }

    override fun onPause() {
        // "resign" is sent before the WebView pauses, so the page can still run its handler.
        // onResume resumes first and then sends "active".
        webView.dispatchEvent("resign")
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.dispatchEvent("active")
    }

    @JavascriptInterface
    fun notifyIntentToOpen(url: String) {
        windowOpenUrl = url
    }

    override fun launchActivityWithUrl(url: String, parameterBundle: Bundle?): Boolean {
        // Create the Intent from our url, action, type
        val uri = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // check if we need to return a result to
        // calling js context, and pass parameters to activity
        val callbackName = parameterBundle?.getString("callback")?.apply { parameterBundle.remove("callback") }
        parameterBundle?.let { intent.putExtras(it) }

        // Prefer an activity of this app to resolve the url, if one matches
        val packageManager = requireContext().packageManager
        // Uses the first activity of this app that resolves the URL. If none matches, the intent
        // stays implicit and the system chooses the activity.
        for (info in packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (info.activityInfo.packageName == requireActivity().packageName) {
                intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name)
                break
            }
        }

        return try {
            if (callbackName != null) {
                // The result extras become JSON, or "{}" when there are none, and are passed as
                // the single argument, as in cb({...});.
                activity?.startActivityForResult(intent) { result ->
                    webView.evaluateJavascript("${callbackName}(${result.intent?.extras?.toJSONString() ?: "{}"});", null)
                }
            } else {
                activity?.startActivity(intent)
            }
            true
        } catch (e: Exception) {
            // Any failure to start, such as no activity handling the URI, returns false. A null
            // activity still returns true.
            false
        }
    }

    open fun onLoadSuccessful() {}

    open fun showRetry(errorCode: String?, url: String? = null) {
        errorDialog.show(
            R.string.loading_error_msg,
            errorCode = errorCode,
            positiveButtonStringId = R.string.retry,
            positiveButtonCallback = { _, _ ->
                errorDialog.dismiss()
                url?.let { loadUrl(it) }?: reload()
            }
        )
    }

    open fun reload() {
        webView.reload()
    }

    open fun loadUrl(url:String) {
        webView.loadUrl(url)
    }

    override fun onProgressChanged(progress: Int) {
        // Success is reported only at 100 percent and only while no error dialog is active, so a
        // failed load does not count as loaded.
        if(progress >= 100) {
            if(!errorDialog.isActive()) {
                onLoadSuccessful()
            }
        }
    }

    override fun navigateBack() {
        if(webView.canGoBack()) webView.goBack() else back()
    }

    override fun shouldOverrideUrlLoading(url: Uri?): Boolean =
        url?.scheme?.lowercase(Locale.ROOT)?.let {
            // For example, "mailto:a@b" goes to launchActivityWithUrl and its result is returned.
            // http and https stay in the WebView. A null URL or scheme defers to the interface
            // default.
            if(it != "https" && it != "http") launchActivityWithUrl(url.toString(), url.parameterBundle)
            else false
        } ?: super.shouldOverrideUrlLoading(url)
}
