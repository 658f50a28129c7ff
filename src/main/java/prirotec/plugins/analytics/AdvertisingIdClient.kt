package prirotec.plugins.analytics

import android.content.Context
import prirotec.common.utils.Logger

object AdvertisingIdClient {
    /**
     * The device's advertising id from Google Play services, or an empty string where Play
     * services can give none. Blocks, so it is not called on the main thread.
     */
    fun getAdvertisingId(context: Context): String = try {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: ""
    } catch (e: Exception) {
        Logger.e(e)
        ""
    }
}
