/*
 * Turns a push message's string map into a notification model, downloading an optional image along
 * the way. fromFirebase reads the keys and blocks while fetchBitmapFromURL runs on the IO
 * dispatcher. That step retries once after a pause. tryGetBitmapFromURL opens and closes one HTTP
 * connection per attempt. Any download failure leaves the image null instead of failing the
 * message.
 */
package prirotec.push

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import prirotec.common.utils.Logger
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Data model class for holding data required for building and displaying Push Notification
 */
data class NotificationData(
    val remoteMessageId: String?,
    val title: String?,
    val category: String?,
    val body: String?,
    val channelId: String,
    val link: Uri?,
    val notificationUiId: Int,
    val image: Bitmap?
) {
    companion object {
        const val DEFAULT_CHANNEL_ID = "General"

        fun fromFirebase(remoteMessageId: String?, data: Map<String, String>): NotificationData {
            val image = data["image"]?.let {
                // runBlocking holds the calling thread for up to two download attempts plus the
                // five-second pause between them.
                runBlocking {
                    try {
                        fetchBitmapFromURL(URL(it))
                    } catch (e: Exception) {
                        Logger.e("Push notification image failed to download. Falling back to text only.")
                        null
                    }
                }
            }

            val link = if (data.containsKey("link")) Uri.parse(data["link"]) else null
            val title = data["title"]
            val body = data["body"]
            val category = data["category"]?.lowercase(Locale.ROOT)
            val channelId = data["channelId"] ?: DEFAULT_CHANNEL_ID
            // A missing or non-integer messageId, such as "abc", falls back to a random id, so two
            // such messages rarely share a notification slot.
            val notificationUiId = (data["messageId"]?.toIntOrNull() ?: Random.nextInt())

            return NotificationData(
                remoteMessageId,
                title,
                category,
                body,
                channelId,
                link,
                notificationUiId,
                image
            )
        }

        private suspend fun fetchBitmapFromURL(url: URL): Bitmap? =
            withContext(Dispatchers.IO) {
                try {
                    tryGetBitmapFromURL(url)
                } catch (e: IOException) {
                    Logger.e("Push notification image failed to download at $url. Retrying.")
                    // The 5000 ms pause happens only before the single retry, and a second
                    // IOException returns null.
                    delay(5000)
                    try {
                        tryGetBitmapFromURL(url)
                    } catch (e: IOException) {
                        Logger.e("Push notification image failed to download. Falling back to text only.")
                        null
                    }
                }
            }

        private fun tryGetBitmapFromURL(url: URL): Bitmap? {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.inputStream
                // decodeStream returns null when the bytes are not a decodable image, and use
                // closes the stream either way.
                return input.use { BitmapFactory.decodeStream(it) }
            } finally {
                // Disconnecting in finally releases the connection even when connect or reading
                // throws.
                connection.disconnect()
            }
        }

    }
}
