/*
 * Initializes the Adjust SDK from two app config entries and logs each attribution's ADID. It also
 * passes activity pause and resume through to Adjust.
 */
package prirotec.plugins.tracking

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import prirotec.common.utils.extensions.getConfig

object Tracking {
    fun setup(context: Context) {
        // The !! assertions throw NullPointerException when either config entry is missing.
        val config = AdjustConfig(context, context.getConfig("PLUGIN_ADJUST_APP_TOKEN")!!, context.getConfig("PLUGIN_ADJUST_APP_ENVIRONMENT")!!)
        config.setLogLevel(LogLevel.ASSERT)

        config.setOnAttributionChangedListener { attribution ->
            println("AdjustADID: " + attribution?.adid)
        }

        Adjust.onCreate(config)
    }

    fun onPause() {
        Adjust.onPause()
    }

    fun onResume() {
        Adjust.onResume()
    }
}
