/*
 * Pairs a Location with an error type; each secondary constructor fills exactly one of them.
 */
package prirotec.plugins.geolocation

import android.location.Location

data class GeolocationResult(val location: Location?, val error: GeolocationErrorType?) {
    constructor(location: Location) : this(location, null)
    constructor(errorType: GeolocationErrorType) : this(null, errorType)
}
