/*
 * Holds geolocation request options decoded from JSON by kotlinx.serialization.
 */
package prirotec.plugins.geolocation

import kotlinx.serialization.Serializable

@Serializable
data class LocateParams(
    val enableHighAccuracy: Boolean,
    val timeout: Long,
    val maximumAge: Long,
)
