package prirotec.fragments

import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.widget.ProgressBar
import prirotec.common.utils.ProgressBarAnimation
import prirotec.nativecore.R

/* This fragment displays a WebView with a progress bar.
*  It looks up a ViewGroup with the id 'loadingbarroot'
*  and a ProgressBar with the id 'loadingbar' in its layout.
*/
open class ProgressWebViewFragment : WebViewFragment() {

    private var progressBarAnimation: ProgressBarAnimation? = null
    private var progressViewRoot: ViewGroup? = null

    /**
     * Duration of each step during incremental progress updates.
     */
    private val loadingBarSmoothAnimationTime: Long = 200  // ms
    /**
     * Used to complete the bar to 100. Doubled, it gives the 500 ms fade of the overlay.
     */
    private val loadingBarShortAnimTime: Long = 250  // ms

    override fun onViewReady(view: View) {
        // Setup loading progress bar
        view.findViewById<ProgressBar?>(R.id.loadingbar)?.let {
            progressBarAnimation = ProgressBarAnimation(it)
            it.progress = 0
        }

        // Don't show webview until it has fully loaded
        progressViewRoot = view.findViewById(R.id.loadingbarroot)
        super.onViewReady(view)
    }

    fun resetProgressView() {
        progressBarAnimation?.resetProgress()

        progressViewRoot?.apply {
            // Alpha is restored because the fade in onLoadSuccessful leaves the overlay at 0.
            alpha = 1.0f
            visibility = View.VISIBLE
        }
        webView.visibility = View.GONE
    }

    override fun reload() {
        progressBarAnimation?.resetProgress()
        super.reload()
    }

    override fun handleLoadError(
        isRecoverable: Boolean,
        isForMainFrame: Boolean,
        errorCode: String?,
        description: String?
    ) {
        // If Error loading page (no internet connection, etc.) show reload button
        if (isForMainFrame) {
            // Only main-frame errors reset the view and offer a retry. Subresource errors are
            // ignored.
            resetProgressView()
            showRetry(errorCode)
        }
    }

    override fun onSslError(handler: SslErrorHandler?, error: SslError?) {
        super.onSslError(handler, error)

        resetProgressView()
        // The error code becomes "SSL " plus the primary error number, or null when there is no
        // error.
        showRetry(errorCode = error?.run { "SSL $primaryError" }, url = error?.url)
    }

    override fun onProgressChanged(progress: Int) {
        super.onProgressChanged(progress)

        // Values above 100 are ignored.
        if (progress <= 100) {
            progressBarAnimation?.setProgress(progress, loadingBarSmoothAnimationTime)
        }
    }

    override fun onLoadSuccessful() {
        webView.visibility = View.VISIBLE // show only when successfully loaded

        // The bar is driven to 100 even if the last reported progress was lower, so it visibly
        // completes.
        progressBarAnimation?.setProgress(100, loadingBarShortAnimTime)

        progressViewRoot?.also {
            it.animate()
                .also { anim ->
                    // The end action must be registered before the animation starts
                    anim.withEndAction {
                        // The overlay is hidden after fading, so at alpha 0 it no longer takes
                        // layout space.
                        it.visibility = View.GONE
                    }
                    anim.alpha(0f).setDuration(loadingBarShortAnimTime * 2).start()
                    anim.start()
                }
        }
    }
}
