/*
 * Calls native plugin methods through the page's _nativeApi bridge under Robolectric and checks
 * the promise script the page gets back. launch() starts a fresh LaunchActivity before each test,
 * with location services shadowed. call() runs the bridge on its own thread, idles the main looper
 * while it runs and answers a permission request once the bridge thread waits. settled() then
 * picks the _nativePromise line from the last evaluated script. A method is named
 * "<class>#<method>", the class being a Kotlin file class such as JsStorageKt, and payload()
 * parses the JSON after the call id.
 */
package prirotec.plugins

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import prirotec.app.LaunchActivity
import prirotec.nativecore.R
import stubs.location.ShadowLocationServices
import stubs.playstore.PlayStoreReferrerService
import java.util.Locale
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class])
class PluginsTest {
    private lateinit var activity: LaunchActivity
    private lateinit var webView: WebView
    private lateinit var api: PluginApi

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)
        api = shadowOf(webView).getJavascriptInterface("_nativeApi") as PluginApi
    }

    /** The promise line of the last script the page got. */
    private fun settled(): String? {
        // Idling first lets callbacks posted to the main thread evaluate their scripts.
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no script was evaluated or when none of its lines starts with _nativePromise.;
        // lines are trimmed, so indentation does not matter.
        return shadowOf(webView).lastEvaluatedJavascript?.lines()?.map { it.trim() }?.firstOrNull { it.startsWith("_nativePromise.") }
    }

    /**
     * Calls the bridge as the page does, from the bridge's own thread, while the main looper runs;
     * a permission request is answered with [permission] once the call waits for it.
     */
    private fun call(id: String, ref: String, json: String? = null, permission: Int? = null): String? {
        // The request seen before the call, so that an earlier request is not answered again.
        var answered = shadowOf(activity).lastRequestedPermission
        // The bridge call can block until the main thread acts, so it runs on its own thread while
        // this one drives the main looper; without json only ref and id are passed.
        val bridge = thread { if (json == null) api.call(ref, id) else api.call(ref, id, json) }
        while (bridge.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(activity).lastRequestedPermission
            // A new request is answered only while the bridge thread waits, that is after it has
            // asked. Every requested permission gets the same result, e.g. both location
            // permissions PERMISSION_DENIED.
            if (permission != null && request !== answered && bridge.state in setOf(Thread.State.WAITING, Thread.State.TIMED_WAITING)) {
                answered = request
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { permission })
            }
            // Short pauses give the bridge thread time to move on between idles.
            Thread.sleep(10)
        }
        return settled()
    }

    /**
     * Cuts the JSON out of a line such as _nativePromise.reject('g1', {...}); by dropping
     * everything up to the quoted id and the closing ");". A null line fails here.
     */
    private fun payload(line: String?, id: String) = JSONObject(line!!.substringAfter("'$id', ").substringBeforeLast(");"))

    @Test
    fun storageRoundTripsInSharedPreferences() {
        val prefs = activity.getSharedPreferences(activity.packageName, Context.MODE_PRIVATE)
        // Set and remove resolve with the id alone in single quotes. Get resolves with the id and
        // the value quoted as JSON, and a missing key gives null.
        assertEquals("_nativePromise.resolve('s1');", call("s1", "$STORAGE#setStorageItem", """{"key":"k","value":"v"}"""))
        assertEquals("v", prefs.getString("k", null))
        assertEquals("_nativePromise.resolve(\"s2\", \"v\");", call("s2", "$STORAGE#getStorageItem", """{"key":"k"}"""))
        assertEquals("_nativePromise.resolve('s3');", call("s3", "$STORAGE#removeStorageItem", """{"key":"k"}"""))
        assertFalse(prefs.contains("k"))
        assertEquals("_nativePromise.resolve(\"s4\", null);", call("s4", "$STORAGE#getStorageItem", """{"key":"k"}"""))
    }

    @Test
    fun shareOpensChooserAndResolvesWhenItReturns() {
        // Share gives no promise line while the chooser is open; the promise resolves once the
        // chooser returns, even when it is cancelled.
        assertNull(call("sh", "prirotec.plugins.share.JsShareDialogKt#share", """{"content":"Play with me","title":"Invite"}"""))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "Play with me", "Invite"),
            listOf(chooser.action, send.action, send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TITLE)))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals("_nativePromise.resolve('sh');", settled())
    }

    @Test
    fun trackEventNeedsStringPayload() {
        val ref = "prirotec.plugins.tracking.JsTrackingKt#trackEvent"
        // Payload values must be strings: the number 3 is rejected with an Adjust track event
        // error.
        assertEquals("_nativePromise.resolve('t1');", call("t1", ref, """{"eventName":"abc123","payload":{"level":"3"}}"""))
        assertTrue(call("t2", ref, """{"eventName":"abc123","payload":{"level":3}}""")!!.startsWith("_nativePromise.reject('t2', \"Adjust track event error: "))
    }

    @Test
    fun analyticsDataHoldsTheDevicesValues() {
        // Fixes battery, brightness, Android id and music volume, so the analytics values below
        // are known.
        @Suppress("DEPRECATION")
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val audio = activity.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val data = payload(call("a", "prirotec.plugins.analytics.JsAnalyticsKt#getAnalyticsData"), "a")
        // The key set must match exactly, with no keys more or fewer.
        assertEquals("os osv udid mod man idfa wvv ty tram tstr lang co tz ornt brt lvl st vol".split(" ").toSet(), data.keys().asSequence().toSet())
        // Brightness 51 of 255 gives 20.0 and the maximum music volume gives 100.0, both as
        // percentages; idfa is empty when Play services give no advertising id.
        assertEquals(listOf("android", Build.VERSION.RELEASE, "9774d56d682e549c", Build.MODEL, Build.MANUFACTURER, "", Locale.getDefault().language, 42, "Charging", 20.0, 100.0),
            listOf("os", "osv", "udid", "mod", "man", "idfa", "lang", "lvl", "st", "brt", "vol").map { data.get(it) })
    }

    @Test
    fun referrerComesFromThePlayStore() {
        val ref = "prirotec.plugins.deferreddeeplinking.JsDeferredDeeplinkingKt#getReferrer"
        // Before a referrer service is installed, the call rejects with response code 2.
        assertEquals("_nativePromise.reject('r1', \"Error response code: 2\");", call("r1", ref))
        // Installs a referrer service that maps the package name to its referrer string.
        PlayStoreReferrerService.install(activity, mapOf(activity.packageName to "utm_source=friend"))
        assertEquals("_nativePromise.resolve('r2', \"utm_source=friend\");", call("r2", ref))
    }

    @Test
    fun locateGivesPositionOrErrorCode() {
        val ref = "prirotec.plugins.geolocation.JsGeolocationKt#locate"
        // maximumAge 0 demands a new fix, and timeout is 200 ms.
        val fresh = """{"enableHighAccuracy":true,"timeout":200,"maximumAge":0}"""
        // A denied permission gives code 1; granted but with no fix within the timeout gives code
        // 3, the W3C Geolocation error codes.
        assertEquals(1, payload(call("g1", ref, fresh, PERMISSION_DENIED), "g1").get("code"))
        shadowOf(activity).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        assertEquals(3, payload(call("g2", ref, fresh, PERMISSION_GRANTED), "g2").get("code"))
        // A fix stamped now, so a maximumAge of 60000 ms accepts it as recent enough.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.25; time = System.currentTimeMillis() }
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        val position = payload(call("g3", ref, """{"enableHighAccuracy":true,"timeout":200,"maximumAge":60000}""", PERMISSION_GRANTED), "g3")
        assertEquals(listOf(52.5, 13.25, fix.time), listOf("latitude", "longitude").map { position.getJSONObject("coords").get(it) } + position.get("timestamp"))
    }

    @Test
    fun badReferencesAreRejected() {
        // An unknown method in a known class, an unknown class and a reference without '#' each
        // reject with their own message.
        assertEquals("_nativePromise.reject('e1', \"Method not found: '$STORAGE#clear'.\");", call("e1", "$STORAGE#clear", "{}"))
        assertEquals("_nativePromise.reject('e2', \"Method not found: 'prirotec.plugins.Nothing#clear'.\");", call("e2", "prirotec.plugins.Nothing#clear", "{}"))
        assertEquals("_nativePromise.reject('e3', \"Incorrect method format: '$STORAGE'.\");", call("e3", STORAGE, "{}"))
    }

    /**
     * The storage plugin's file class, used as the prefix of its method references.
     */
    private companion object {
        const val STORAGE = "prirotec.plugins.storage.JsStorageKt"
    }
}
