/*
 * Starts activities or Play services resolutions with a fresh request code and delivers the
 * matching result to a callback or a suspended coroutine. Each request registers a listener on the
 * shared ActivityResultEvent; the listener ignores results for other codes and unsubscribes after
 * its own result arrives. The request counter is file-level state shared by every caller.
 */
package prirotec.common.utils.extensions

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ResolvableApiException
import prirotec.common.events.ActivityResult
import prirotec.common.events.ActivityResultEvent
import prirotec.common.events.Event
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private var activityResultRequestCode = 0

private fun getNextActivityRequestId(): Int {
    // Keeps codes in 16 bits, which startActivityForResult requires, so 65535 wraps to 0.
    return (activityResultRequestCode + 1) and 0xffff
}

private fun prepareActivityResultEvent(resultCallback: (ActivityResult) -> Unit): Int {
    // Configure result event subscription
    activityResultRequestCode = getNextActivityRequestId()
    val requestCode = activityResultRequestCode
    val callback = { evt: ActivityResultEvent ->
        if (evt.requestCode == requestCode) {
            resultCallback(evt.result)
            evt.unsubscribe()
        }
    }
    Event.addListener(ActivityResultEvent::class.qualifiedName!!, callback)
    return requestCode
}

fun Activity.startActivityForResult(intent: Intent,  resultCallback: (ActivityResult) -> Unit) {
    startActivityForResult(intent, prepareActivityResultEvent(resultCallback))
}

suspend fun Activity.startActivityAwaitResult(intent: Intent): ActivityResult {
    // The coroutine resumes once, when the callback gets the result with this request code.
    return suspendCoroutine { continuation ->
        startActivityForResult(intent) {
            continuation.resume(it)
        }
    }
}

fun Activity.startResolutionForResult(exception: ResolvableApiException,  resultCallback: (ActivityResult) -> Unit) {
    exception.startResolutionForResult(this, prepareActivityResultEvent(resultCallback))
}

suspend fun Activity.startResolutionAwaitResult(exception: ResolvableApiException): ActivityResult {
    return suspendCoroutine { continuation ->
        startResolutionForResult(exception) {
            continuation.resume(it)
        }
    }
}
