/*
 * Handles a web request to enable push. It decodes the account and game name, resolves the
 * promise, creates the default high-importance channel, and then registers the account.
 */
package prirotec.push

import android.webkit.WebView
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import prirotec.webview.PromiseJS
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun WebView.registerForPush(promiseId: String, jsonParams: String) {
    val (accountId, gameName) = Json.decodeFromString<RegisterParams>(jsonParams)

    // The promise resolves before channel creation and registration, so the page never sees later
    // failures; a decode failure above throws without settling it.
    PromiseJS.resolve(promiseId, this)

    val notificationManager = NotificationManagerCompat.from(context.applicationContext)
    val channel = NotificationChannelCompat.Builder(NotificationData.DEFAULT_CHANNEL_ID,
        NotificationManagerCompat.IMPORTANCE_HIGH)
        .setName("General")
        .build()

    notificationManager.createNotificationChannel(channel)

    Register.registerAccount(accountId, gameName)
}
