/*
 * Requests Android runtime permissions, with an optional rationale dialog first, and returns the
 * results through a callback or a suspending call. Each request takes the next code from a shared
 * file-level counter. A listener on PermissionResultEvent then matches results by that code,
 * passes them on and unsubscribes. The suspending form wraps the callback form, so the coroutine
 * resumes with the result list.
 */
package prirotec.common.utils.extensions

import android.app.Activity
import android.app.AlertDialog
import androidx.core.app.ActivityCompat
import prirotec.common.R
import prirotec.common.events.Event
import prirotec.common.events.PermissionResultEvent
import prirotec.common.utils.PermissionResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Last request code issued; it starts at 0, so the first request uses 1.
 */
private var permissionRequestCode = 0

// request codes are kept within 16 bits
private fun getNextPermissionRequestId() = (permissionRequestCode + 1) and 0xFFFF

fun Activity.requestPermissions(
    permissions: Array<String>,
    rationaleID: Int,
    callback: (List<PermissionResult>) -> Unit
) {
    // Wraps at 16 bits, so after 0xFFFF the next code is 0.
    permissionRequestCode = getNextPermissionRequestId()
    val requestCode = permissionRequestCode
    val shouldShowRationale = permissions.any {
        ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            it
        )
    }

    // If any permission needs a rationale, the system request waits until the user taps the
    // dialog's only button, and the dialog cannot be dismissed any other way.
    if (shouldShowRationale) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(applicationContext.resources.getString(rationaleID))
                .setPositiveButton(
                    applicationContext.resources.getString(R.string.ok)
                ) { _, _ -> ActivityCompat.requestPermissions(this, permissions, requestCode) }
                .setCancelable(false)
                .show()
        }
    } else ActivityCompat.requestPermissions(this, permissions, requestCode)

    // Only an event carrying this call's code fires the callback, and the listener then removes
    // itself.
    Event.addListener(PermissionResultEvent::class.qualifiedName!!) { event: PermissionResultEvent ->
        if (event.requestCode == requestCode) {
            callback.invoke(event.results)
            event.unsubscribe()
        }
    }
}

suspend fun Activity.awaitRequestPermissions(
    permissions: Array<String>,
    rationaleID: Int
): List<PermissionResult> =
    suspendCoroutine { cont -> requestPermissions(permissions, rationaleID) { cont.resume(it) } }
