package prirotec.push

import android.app.PendingIntent
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Class responsible for listening on Push Notifications and displaying it in the status bar
 */
open class NotificationService : FirebaseMessagingService() {
    /**
     * FLAG_IMMUTABLE exists from API 23 onward. FLAG_ONE_SHOT lets the intent fire only once.
     */
    private fun getPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_ONE_SHOT
        }
    }

    override fun onNewToken(token: String) {
        Register.onNewToken(token)
    }

    /**
     * Method triggered by Firebase SDK when new Push is delivered.
     *
     * Triggers Push Notification creation stack.
     * Reports that Push has been delivered.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Delivery is reported before any display checks, so it is counted even when the
        // notification is never shown.
        PushReporting.delivered(message.messageId)
        createNotification(NotificationData.fromFirebase(message.messageId, message.data))
    }

    /**
     * Prepares base NotificationCompat.Builder using previously parsed NotificationData.
     *
     * Sets basic values like priority, style, visibility and content intent.
     *
     * @param data [NotificationData] parsed from [RemoteMessage]
     * @return NotificationCompat.Builder to be used in future.
     */
    private fun setupNotificationDefaults(data: NotificationData): NotificationCompat.Builder {
        // The channel id must match the channel that createNotification registers.
        val notificationBuilder = NotificationCompat.Builder(applicationContext, data.channelId)
            .setSmallIcon(R.drawable.default_notification_icon)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // The launch intent is null when the package has no launcher activity. The notification is
        // then built without a content intent.
        applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
            ?.apply {
                val extra = bundleOf()
                extra.setRemoteMessageId(data.remoteMessageId)

                // A null link leaves the intent without a data URI.
                this.data = data.link
                putExtras(extra)
            }
            ?.let { notificationIntent ->
                notificationBuilder
                    .setContentIntent(
                        PendingIntent.getActivity(
                            applicationContext,
                            data.notificationUiId,
                            notificationIntent,
                            getPendingIntentFlags()
                        )
                    )
            }

        return notificationBuilder
    }

    /**
     *
     * Method for creating Push Notification for previously parsed NotificationData.
     * If all requirements are met, push notification is displayed.
     *
     * Looks up the layouts named after the notification category which are used for
     * the custom Push Notification representation.
     *
     * @param data Previously parsed [RemoteMessage] data.
     */
    fun createNotification(data: NotificationData) {
        val notificationManager = NotificationManagerCompat.from(applicationContext)

        // A channel that does not exist yet is not blocked here, because the channel is created
        // only later.
        if (!canShowNotification(notificationManager, data.channelId)) {
            return
        }

        // Body and category are required. A null title leaves the title view empty.
        val body = data.body ?: return
        val title = data.title
        val category = data.category ?: return

        // Both layouts must exist. For category "promo" these are notification_promo_expanded and
        // notification_promo.
        val expandedView = getRemoteView("notification_${category}_expanded") ?: return
        val customView = getRemoteView("notification_$category") ?: return

        // Registering an existing channel id again does not change the importance the user chose.
        createNotificationChannel(notificationManager, data.channelId)
        val notificationBuilder = setupNotificationDefaults(data)

        notificationBuilder.setCustomContentView(customView)
        notificationBuilder.setCustomBigContentView(expandedView)

        expandedView.setTextViewText(
            R.id.title,
            title
        )
        customView.setTextViewText(
            R.id.title,
            title
        )
        expandedView.setTextViewText(
            R.id.body,
            body
        )
        customView.setTextViewText(
            R.id.body,
            body
        )
        // With no image, the image view keeps whatever its layout defines.
        if (data.image != null) {
            expandedView.setImageViewBitmap(
                R.id.image,
                data.image
            )
            customView.setImageViewBitmap(
                R.id.image,
                data.image
            )
        }

        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(data.notificationUiId, notificationBuilder.build())
    }

    /**
     * Checks that all requirements for drawing notification were met before creating it.
     *
     * @return Flag value to inform whether Push Notification can be created.
     * @param notificationManager [NotificationManagerCompat] used to query notification settings.
     * @param channelId [NotificationData]'s parsed parameter. Identifies the notification group.
     */
    private fun canShowNotification(notificationManager: NotificationManagerCompat, channelId: String): Boolean {
        if (!notificationManager.areNotificationsEnabled()) {
            return false
        }

        val channel = notificationManager.getNotificationChannelCompat(channelId)
        // A null channel, either not yet created or on versions without channels, passes this
        // check.
        if (channel?.importance == NotificationManagerCompat.IMPORTANCE_NONE) {
            return false
        }

        return true
    }

    /**
     * Creates NotificationChannel.
     *
     * @param notificationManager [NotificationManagerCompat] the channel is registered with.
     * @param channelId Id and name of the created channel.
     */
    private fun createNotificationChannel(notificationManager: NotificationManagerCompat, channelId: String) {
        // The channel id is also its user-visible name in the system settings.
        val notificationChannel = NotificationChannelCompat.Builder(
            channelId,
            NotificationManagerCompat.IMPORTANCE_HIGH
        )
            .setName(channelId)
            .build()

        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun getRemoteView(resource: String): RemoteViews? {
        val id = applicationContext.resources.getIdentifier(
            resource,
            "layout",
            applicationContext.packageName
        )
        // getIdentifier returns 0 when no layout has that name.
        if (id == 0) {
            return null
        }

        return RemoteViews(applicationContext.packageName, id)
    }


}
