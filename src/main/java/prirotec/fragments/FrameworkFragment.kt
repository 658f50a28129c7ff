/*
 * Web-view fragment that inflates fragment_frameworkgame and turns main-frame load failures into
 * an error dialog. Going back first runs a script that posts a gameExit message to window.opener,
 * then pops the navigation stack, and finishes the activity when there is nothing to pop.
 */
package prirotec.fragments

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View

import androidx.navigation.fragment.findNavController

import prirotec.nativecore.R

class FrameworkFragment : ProgressWebViewFragment() {

    override fun forceInflate(inflater: LayoutInflater): View? =
        this.forceInflate(R.layout.fragment_frameworkgame, inflater)

    override fun handleLoadError(
        isRecoverable: Boolean,
        isForMainFrame: Boolean,
        errorCode: String?,
        description: String?
    ) {
        // Failures that are not for the main frame are ignored: no dialog is shown and the
        // progress view is not reset.
        if (isForMainFrame) {
            this.resetProgressView()
            var errorMsgResId = R.string.framework_loading_error_msg_fatal
            var positiveButtonLabel: Int? = null
            var onPositiveButtonClick: ((dialog: DialogInterface, which: Int) -> Unit)? = null

            // A recoverable error uses the recoverable message and adds a Retry button that
            // dismisses the dialog and reloads. A fatal error keeps the fatal message and offers
            // only the Go back button, which calls navigateBack.
            if (isRecoverable) {
                errorMsgResId = R.string.framework_loading_error_msg_recoverable
                positiveButtonLabel = R.string.retry
                onPositiveButtonClick = { _, _ ->
                    //Retry navigation
                    this.errorDialog.dismiss()
                    this.reload()
                }
            }
            errorDialog.show(
                errorMsgResId, false,
                errorCode, positiveButtonLabel, onPositiveButtonClick, R.string.go_back
            ) { _, _ ->
                navigateBack()
            }
        }
    }


    override fun navigateBack() {
        onGameExit()
        if (!this.findNavController().navigateUp()) {
            requireActivity().finish()
        }
    }

    private fun onGameExit() {
        this.webView.evaluateJavascript(
            "window.opener.postMessage({type: \"gameExit\", lobbyDestination: \"games_grid\"}, \"*\");",
            null
        )
    }

}
