package prirotec.plugins.geolocation

import kotlinx.serialization.Serializable

/**
 * Mirrors browser's GeolocationPosition object.
 */
@Serializable
data class GeolocationPosition(
    val coords: GeolocationCoords,
    val timestamp: Long,
)
