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
        postToPushServer("PLUGIN_PUSH_REPORT_URL", buildJsonObject {
            put("MessageID", messageId)
            put("State", state.value)
        })
    }
}

/**
 * Posts [data], signed with the push settings, to the push server URL that the setting [urlName]
 * holds, off the main thread. FCM has the application context in every process that gets messages.
 */
internal inline fun <reified T> postToPushServer(urlName: String, data: T) {
    val context = FirebaseApp.getInstance().applicationContext
    coroutine {
        Hmac.post(
            context.getConfig(urlName)!!,
            data,
            context.getConfig("PLUGIN_PUSH_APP_ID")!!,
            context.getConfig("PLUGIN_PUSH_API_KEY")!!
        )
    }
}
