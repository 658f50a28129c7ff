package prirotec.push

import com.google.firebase.FirebaseApp
import prirotec.common.utils.extensions.readStringFromStorage
import prirotec.common.utils.extensions.writeStringToStorage

/**
 * Registers the device's FCM token for the page's account with the push server. The token and
 * the account are stored, so either one arriving later completes the registration.
 */
object Register {
    private const val TOKEN = "pushToken"
    private const val ACCOUNT_ID = "pushAccountId"
    private const val GAME_NAME = "pushGameName"

    private val context get() = FirebaseApp.getInstance().applicationContext

    fun onNewToken(token: String) {
        context.writeStringToStorage(TOKEN, token)
        val accountId = context.readStringFromStorage(ACCOUNT_ID) ?: return
        val gameName = context.readStringFromStorage(GAME_NAME) ?: return
        post(accountId, gameName, token)
    }

    fun registerAccount(accountId: String, gameName: String) {
        context.writeStringToStorage(ACCOUNT_ID, accountId)
        context.writeStringToStorage(GAME_NAME, gameName)
        val token = context.readStringFromStorage(TOKEN) ?: return
        post(accountId, gameName, token)
    }

    private fun post(accountId: String, gameName: String, token: String) =
        postToPushServer("PLUGIN_PUSH_REGISTER_URL", RegisterRequest(accountId, gameName, token))
}
