/*
 * Names the three kinds of geolocation failure: permission, generic and timeout.
 */
package prirotec.plugins.geolocation

enum class GeolocationErrorType {
    PERMISSION,
    GENERIC,
    TIMEOUT,
}
