package prirotec.push

import android.os.Bundle
import com.google.firebase.FirebaseApp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import prirotec.common.utils.Hmac
import prirotec.common.utils.coroutine
import prirotec.common.utils.extensions.getConfig

/**
 * Tells the push server what became of a message: delivered on arrival, used when its
 * notification launched the app.
 */
object PushReporting {

    fun delivered(messageId: String?) = report(messageId, PushEventState.DELIVERED)

    /**
     * Launches that did not come from a notification carry no message id and report nothing.
     */
    fun activityLaunched(extras: Bundle?) = report(extras?.getRemoteMessageId(), PushEventState.USED)

    private fun report(messageId: String?, state: PushEventState) {
        if (messageId == null) return
        // FCM has the application context in every process that gets messages.
        val context = FirebaseApp.getInstance().applicationContext
        val body = buildJsonObject {
            put("MessageID", messageId)
            put("State", state.value)
        }
        coroutine {
            Hmac.post(
                context.getConfig("PLUGIN_PUSH_REPORT_URL")!!,
                body,
                context.getConfig("PLUGIN_PUSH_APP_ID")!!,
                context.getConfig("PLUGIN_PUSH_API_KEY")!!
            )
        }
    }
}
