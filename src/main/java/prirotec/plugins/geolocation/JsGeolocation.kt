/*
 * Bridges a JavaScript geolocation request to native code. locate decodes the JSON options, gets a
 * result from Geolocation.locate synchronously, and turns either the Location or the error type
 * into browser-shaped serializable objects. The JSON of that object is handed to
 * _nativePromise.resolve under the caller's promise id, run on the UI thread.
 */
package prirotec.plugins.geolocation

import android.location.Location
import android.os.Build
import android.webkit.WebView
import prirotec.webview.configuration.ScriptConfiguration
import prirotec.webview.activity
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

fun WebView.locate(promiseId: String, jsonParams: String){
    // Destructuring is positional, so these names bind in the order of LocateParams' properties,
    // not by name.
    val (enableHighAccuracy, timeout, maximumAge) = Json.decodeFromString<LocateParams>(jsonParams)

    val result = Geolocation.locate(
        activity!!,
        enableHighAccuracy,
        timeout,
        maximumAge
    )

    if (result.location != null){
        val data = result.location.toGeolocationPosition()
        // Resolve the pending JS promise on the UI thread
        activity?.runOnUiThread {
            // The data is JSON-encoded and spliced in as a JS object literal, while promiseId sits
            // inside single quotes.
            evaluateJavascript(
                """
                    try {
                        _nativePromise.resolve('$promiseId', ${Json.encodeToString(data)});
                    } catch (e) {
                        console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                    }
                """.trimIndent(),
                null
            )
        }
        // Returning here keeps the error branch from also resolving the same promise.
        return
    }

    // A result with neither location nor error still resolves, using code 2 as an unavailable
    // position.
    result.error
        .let { if (it == null) GeolocationPositionError(2, "Unknown error.") else it.toGeolocationPositionError() }
        .let { error ->
            activity?.runOnUiThread {
                evaluateJavascript(
                    """
                        try {
                            _nativePromise.resolve('$promiseId', ${Json.encodeToString(error)});
                        } catch (e) {
                            console.warn("Native promise failed to resolve! The JS context may have changed.", e);
                        }
                    """.trimIndent(),
                    null
                )
            }
        }
}

/**
 * Below API 26 vertical accuracy is unavailable, so it is sent as null.
 */
private fun Location.toGeolocationPosition(): GeolocationPosition =
    GeolocationPosition(
        GeolocationCoords(
            latitude,
            longitude,
            altitude,
            accuracy,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) verticalAccuracyMeters else null,
            bearing,
            speed
        ),
        time
    )

/**
 * Codes follow the Geolocation API: 1 permission denied, 2 position unavailable, 3 timeout.
 */
private fun GeolocationErrorType.toGeolocationPositionError() : GeolocationPositionError =
    when (this){
        GeolocationErrorType.PERMISSION -> GeolocationPositionError(1, "Permission denied.")
        GeolocationErrorType.GENERIC -> GeolocationPositionError(2, "Location unavailable.")
        GeolocationErrorType.TIMEOUT -> GeolocationPositionError(3, "Location timed out.")
    }

fun ScriptConfiguration.addGeolocation(){
    add("support/scripts/geolocation/api.js")
}
