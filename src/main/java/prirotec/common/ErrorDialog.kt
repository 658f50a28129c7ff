/*
 * Shows at most one error AlertDialog at a time, with optional buttons and an optional error code
 * appended to the message. The alertDialog field marks an open dialog: show builds a dialog only
 * while the field is null, and the dismiss listener clears it. isActive reports whether the field
 * is set. As a lifecycle observer, the class dismisses the dialog when its owner is destroyed.
 */
package prirotec.common

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ErrorDialog(private val context: Context) : LifecycleObserver {
    private var alertDialog: AlertDialog? = null

    fun show(
            @StringRes messageId: Int,
            cancelable: Boolean = false,
            errorCode: String? = null,
            @StringRes positiveButtonStringId: Int? = null,
            positiveButtonCallback: ((DialogInterface, Int) -> Unit)? = null,
            @StringRes negativeButtonStringId: Int? = null,
            negativeButtonCallback: ((DialogInterface, Int) -> Unit)? = null
    ) {
        // A call while a dialog is open is ignored; it neither replaces the message nor queues.
        if (alertDialog == null) {
            alertDialog = AlertDialog.Builder(context).apply {
                setMessage(formatErrorMessage(messageId, errorCode))
                if (positiveButtonStringId != null) {
                    // With a null callback the button still appears, and a tap just dismisses the
                    // dialog.
                    setPositiveButton(positiveButtonStringId, positiveButtonCallback?.let { callback ->
                        DialogInterface.OnClickListener { dialog, which -> callback(dialog, which) }
                    })
                }
                if (negativeButtonStringId != null) {
                    setNegativeButton(negativeButtonStringId, negativeButtonCallback?.let { callback ->
                        DialogInterface.OnClickListener { dialog, which -> callback(dialog, which) }
                    })
                }
                setCancelable(cancelable)
                // The field is cleared however the dialog closes (button, cancel or dismiss()), so
                // the next show can build a new one.
                setOnDismissListener {
                    alertDialog = null
                }
            }.show()
        }
    }

    fun dismiss() {
        alertDialog?.dismiss()
    }

    fun isActive(): Boolean {
        return alertDialog != null
    }

    private fun formatErrorMessage(@StringRes message: Int, errorCode: String?): String {
        // With a code, two newlines and the formatted error_code string follow the message;
        // otherwise the plain message is used.
        val errorCodeText = if (errorCode != null) "\n\n${context.getString(R.string.error_code, errorCode)}" else ""
        return context.getString(message) + errorCodeText
    }

    /**
     * Runs only if this instance has been added as an observer to a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        dismiss()
    }
}
