package prirotec.push

import android.app.NotificationManager
import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prirotec.app.LaunchActivity
import prirotec.plugins.PluginApi
import prirotec.push.PushServerStandIn.Received
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    private val push = PushServerStandIn("prirotec", "local-push-key")
    private val defaultTrust = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        // Clears FirebaseApp instances left by an earlier test, then runs the init provider so
        // that a fresh default app exists before NotificationService is created.
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "prirotec.app.firebaseinitprovider")
        HttpsURLConnection.setDefaultSSLSocketFactory(push.clientTrust.sslSocketFactory())
        push.start(18443)
    }

    @After
    fun tearDown() {
        push.stop()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTrust)
    }

    /**
     * Creates a fresh service for every message and calls onMessageReceived directly. The
     * RemoteMessage id becomes MessageID in the reports, and the pairs become the data payload.
     */
    private fun receive(id: String, vararg data: Pair<String, String>) =
        Robolectric.buildService(NotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("fcm").setMessageId(id).setData(mapOf(*data)).build())

    private fun report(id: String, state: PushEventState, status: Int = 200) =
        Received("/report", status, Json.parseToJsonElement("""{"MessageID":"$id","State":${state.value}}"""))

    @Test
    fun tokenRegistrationMessageAndTap() {
        // The token must arrive before registerForPush, because the /register body below carries
        // DeviceToken t1.
        Robolectric.buildService(NotificationService::class.java).create().get().onNewToken("t1")
        val webView = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            .findViewById<WebView>(prirotec.nativecore.R.id.webview)
        (shadowOf(webView).getJavascriptInterface("_nativeApi") as PluginApi)
            .call("prirotec.push.JsPushNotificationsKt#registerForPush", "p1", """{"accountId":"a1","gameName":"g1"}""")
        assertEquals(Received("/register", 200, Json.parseToJsonElement(
            """{"AccountID":"a1","GameName":"g1","DeviceToken":"t1","Platform":"firebase"}""")), push.next())

        // Serves a 2×2 PNG as the image URL. The server is shut down right after receive, so the
        // image must already be fetched by then.
        val images = MockWebServer()
        val png = Buffer()
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        images.enqueue(MockResponse().setBody(png))
        receive("m1", "category" to "general", "title" to "Hi", "body" to "News", "link" to "prirotec://game/7",
            "image" to images.url("/i.png").toString(), "messageId" to "42")
        images.shutdown()
        assertEquals(report("m1", PushEventState.DELIVERED), push.next())

        // The notification id is 42, taken from the messageId data field, not from the
        // RemoteMessage id m1.
        val notification = notifications.getNotification(42)
        assertEquals("General", notification.channelId)
        val view = notification.contentView.apply(context, FrameLayout(context))
        assertEquals("Hi", view.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("News", view.findViewById<TextView>(R.id.body).text.toString())
        assertNotNull(view.findViewById<ImageView>(R.id.image).drawable)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component?.className)
        assertEquals("prirotec://game/7", tap.dataString)

        // Creating LaunchActivity with the tap intent is what makes the app report USED for m1.
        Robolectric.buildActivity(LaunchActivity::class.java, tap).create()
        assertEquals(report("m1", PushEventState.USED), push.next())

        // Each notification's tap carries its own message, also with the same link.
        receive("m5", "category" to "general", "title" to "Hi", "body" to "More", "link" to "prirotec://game/7", "messageId" to "43")
        assertEquals(report("m5", PushEventState.DELIVERED), push.next())
        assertEquals("m5", shadowOf(notifications.getNotification(43).contentIntent).savedIntent.extras!!.getRemoteMessageId())
    }

    @Test
    fun incompleteMessagesAreOnlyReportedAndWrongKeysRefused() {
        // m2 has no body and m3 no title, so neither is shown, yet both are reported delivered.
        // The set comparison lets the two reports arrive in either order.
        receive("m2", "category" to "general", "title" to "Hi")
        receive("m3", "category" to "promo", "body" to "News", "messageId" to "7")
        assertEquals(setOf(report("m2", PushEventState.DELIVERED), report("m3", PushEventState.DELIVERED)),
            setOf(push.next(), push.next()))
        assertTrue(notifications.allNotifications.isEmpty())

        push.apiKey = "another-key"
        receive("m4")
        assertEquals(report("m4", PushEventState.DELIVERED, 401), push.next())
    }
}
