/*
 * Pairs the raw battery level with the status label chosen by Analytics.
 */
package prirotec.plugins.analytics

data class BatteryInfo (
    val level: Int,
    val status: String,
)
