/*
 * Holds one position reading in serializable form, where only altitudeAccuracy may be null and
 * every other field is required.
 */
package prirotec.plugins.geolocation

import kotlinx.serialization.Serializable

@Serializable
data class GeolocationCoords(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double,
    val accuracy: Float,
    val altitudeAccuracy: Float?,
    val heading: Float,
    val speed: Float,
)
