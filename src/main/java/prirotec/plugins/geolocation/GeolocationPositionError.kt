package prirotec.plugins.geolocation

import kotlinx.serialization.Serializable

/**
 * Mirrors browser's GeolocationPositionError object.
 */
@Serializable
data class GeolocationPositionError(
    val code: Int,
    val message: String,
)
