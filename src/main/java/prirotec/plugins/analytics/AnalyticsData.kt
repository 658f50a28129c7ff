/*
 * Holds one snapshot of device, locale, display, battery and audio state as a
 * kotlinx.serialization class, so any format that serializer supports can encode or decode it.
 */
package prirotec.plugins.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsData(
    val os: String,
    @SerialName("osv") val osVersion: String,
    val udid: String,
    @SerialName("mod") val model: String,
    @SerialName("man") val manufacturer: String,
    val idfa: String,
    @SerialName("wvv") val webviewVersion: String,
    @SerialName("ty") val networkType: String,
    @SerialName("tram") val totalRam: Long,
    @SerialName("tstr") val totalStorage: Long,
    @SerialName("lang") val language: String,
    @SerialName("co") val country: String,
    @SerialName("tz") val timeZone: String,
    @SerialName("ornt") val orientation: Int,
    @SerialName("brt") val brightness: Float?,
    @SerialName("lvl") val batteryLevel: Int,
    @SerialName("st") val batteryStatus: String,
    @SerialName("vol") val audioVolume: Double
)
