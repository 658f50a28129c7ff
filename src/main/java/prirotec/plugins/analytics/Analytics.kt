/*
 * Collects a one-time snapshot of device, system and settings data for the analytics plug-in.
 * getDeviceData reads Android system services, settings and the sticky battery broadcast through
 * private helpers. It converts the raw readings to mebibytes, percentages and fixed labels and
 * packs them into one AnalyticsData. Nothing is cached, so each call reads current values.
 */
package prirotec.plugins.analytics

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import prirotec.common.utils.Logger
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong

object Analytics {

    /**
     * These are the labels returned in batteryStatus for the BatteryManager status codes.
     */
    private const val BATTERY_UNKNOWN = "Unknown"
    private const val BATTERY_CHARGING = "Charging"
    private const val BATTERY_UNPLUGGED = "Unplugged"
    private const val BATTERY_FULL = "Full"

    /**
     * These are the labels returned in networkType: NONE means no network was found or it had no
     * capabilities, and UNKNOWN means a network with none of the checked transports.
     */
    private const val NETWORK_WIFI = "WIFI"
    private const val NETWORK_ETHERNET = "ETHERNET"
    private const val NETWORK_CELLULAR = "CELLULAR"
    private const val NETWORK_UNKNOWN = "UNKNOWN"
    private const val NETWORK_NONE = "NONE"

    @Suppress("DEPRECATION")
    fun getDeviceData(context: Context): AnalyticsData {
        val memoryInfo = getMemoryInfo(context)
        val storageInfo = getStorageInfo()
        val batteryInfo = getBatteryInfo(context)

        // Byte counts are divided by 1024 twice to give mebibytes, e.g. 4,294,967,296 bytes of RAM
        // becomes 4096, and integer division drops any remainder. totalStorage is the full size of
        // the data partition, not its free space.
        return AnalyticsData(
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            udid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            idfa = AdvertisingIdClient.getAdvertisingId(context),
            webviewVersion = getWebViewVersion(context),
            networkType = getNetworkConnectionType(context),
            totalRam = memoryInfo.totalMem / 1024 / 1024,
            totalStorage = storageInfo.totalBytes / 1024 / 1024,
            language = Locale.getDefault().language,
            country = Locale.getDefault().country,
            timeZone = TimeZone.getDefault().id,
            orientation = context.resources.configuration.orientation,
            brightness = getScreenBrightness(context),
            batteryLevel = batteryInfo.level,
            batteryStatus = batteryInfo.status,
            audioVolume = getAudioInfo(context),
        )
    }

    /**
     * Returns "Chrome <version>" or "System <version>" for the first package found, or "NotFound"
     * when neither package is installed or there is no PackageManager.
     */
    private fun getWebViewVersion(context: Context): String {
        var packageInfo: PackageInfo?
        val packageManager = context.packageManager

        var webViewVersion = "NotFound"
        if (packageManager != null) {
            // From Android N the Chrome package is tried before the system WebView package; below
            // N only the WebView package is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    packageInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                    webViewVersion = "Chrome ${packageInfo.versionName}"
                    return webViewVersion
                } catch (e: PackageManager.NameNotFoundException) {
                }
                // A missing Chrome package is not an error here; the lookup falls through to the
                // WebView package.
                try {
                    packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
                    webViewVersion = "System ${packageInfo.versionName}"
                    return webViewVersion
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
            else {
                try {
                    packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
                    webViewVersion = "System ${packageInfo.versionName}"
                    return webViewVersion
                } catch (e: PackageManager.NameNotFoundException) {
                }
            }
        }
        return webViewVersion
    }

    @Suppress("DEPRECATION")
    private fun getNetworkConnectionType(context: Context): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetwork exists only from Android M, so older versions use the first network that
        // has internet capability and is not a VPN. A null result from either branch gives NONE.
        val networkToCheck: Network? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Looks for the first network that has internet and is not a VPN.
            cm.allNetworks.find { network ->
                cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
            }
        } else {
            // Use the active network
            cm.activeNetwork
        }
        return networkToCheck?.let { getConnectionType(cm, it) } ?: NETWORK_NONE
    }

    @Suppress("DEPRECATION")
    private fun getConnectionType(cm: ConnectivityManager, network: Network): String {
        val activeCapabilities = cm.getNetworkCapabilities(network)
        if (activeCapabilities != null) {
            // Transports are tested in this order, so a network reporting both Ethernet and Wi-Fi
            // is labelled ETHERNET.
            return when {
                activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NETWORK_ETHERNET
                activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_WIFI
                activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NETWORK_CELLULAR
                else -> NETWORK_UNKNOWN
            }
        }
        // Null capabilities are reported as NONE, the same as having no network at all.
        return NETWORK_NONE
    }

    private fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the passed object in place; only its totalMem is read by
        // getDeviceData.
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    @Suppress("DEPRECATION")
    private fun getStorageInfo(): StatFs {
        val dataDirectory = Environment.getDataDirectory()
        // StatFs reads the filesystem that holds the data directory; its totalBytes feeds
        // totalStorage.
        return StatFs(dataDirectory.path)
    }

    private fun getScreenBrightness(context: Context): Float? {
        try {
            // The setting is stored on a 0 to 255 scale, e.g. 128 becomes 128 / 255 * 100 ≈ 50.2,
            // and the result is not rounded.
            val brightness = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            ).toFloat()

            // Adjusting to percentage (0-100 scale)
            return (brightness / 255.0f) * 100
        }
        catch (e: Settings.SettingNotFoundException) {
            // A missing setting is logged, and brightness is reported as null instead of failing
            // the whole snapshot.
            Logger.e(e)
        }
        return null
    }

    private fun getBatteryInfo(context: Context): BatteryInfo {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing. The !! turns a null result into an exception that
        // reaches the caller.
        val batteryStatus: Intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )!!

        // A value of -1 stands for a missing extra; the level is passed on as read, without
        // dividing by EXTRA_SCALE.
        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)

        val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        val statusString = when(status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BATTERY_CHARGING
            BatteryManager.BATTERY_STATUS_FULL -> BATTERY_FULL
            // Discharging and not charging share the Unplugged label, and any other code,
            // including -1, maps to Unknown.
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BATTERY_UNPLUGGED
            else -> BATTERY_UNKNOWN
        }
        return BatteryInfo(level, statusString)
    }

    @Suppress("DEPRECATION")
    private fun getAudioInfo(context: Context): Double {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The media stream volume becomes a whole-number percentage, e.g. 7 of 15 gives 46.67 and
        // then 47.0.
        val volumePercentage = (currentVolume.toDouble() / maxVolume.toDouble()) * 100
        return volumePercentage.roundToLong().toDouble()
    }
}
