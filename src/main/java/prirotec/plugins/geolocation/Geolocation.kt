package prirotec.plugins.geolocation

import android.Manifest
import android.app.Activity
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location

import androidx.core.app.ActivityCompat

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.CancellationTokenSource

import prirotec.common.utils.coroutine
import prirotec.common.utils.extensions.awaitRequestPermissions
import prirotec.common.utils.extensions.startResolutionForResult
import prirotec.nativecore.R

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

object Geolocation {

    /**
     * Locate the user. This may prompt the user for permission and for location settings.
     */
    @Throws(InterruptedException::class)
    fun locate(
        activity: Activity,
        enableHighAccuracy: Boolean,
        timeout: Long,
        maximumAge: Long
    ): GeolocationResult {
        // runBlocking holds the calling thread until every step finishes. Task listeners added
        // without an executor run on the main thread, so calling this from the main thread would
        // never return.
        return runBlocking {
            // Ensure we have permission to geolocate.
            if (!hasPermission(activity)) {
                // A denied permission ends the request here, before any settings dialog is shown.
                return@runBlocking GeolocationResult(errorType = GeolocationErrorType.PERMISSION)
            }

            // Determine if we can enable high accuracy based on permissions. Otherwise automatically fall-back.
            val priority = getPriority(activity, enableHighAccuracy)

            // Ensure location settings are good and that if they are not, we are able to change them.
            if (!canLocate(activity, priority)) {
                return@runBlocking GeolocationResult(errorType = GeolocationErrorType.GENERIC)
            }

            // Get the last known location or a current location.
            return@runBlocking requestLocation(activity, priority, timeout, maximumAge)
        }
    }

    /**
     * Ensure the device has the correct permissions.
     */
    internal suspend fun hasPermission(activity: Activity): Boolean {
        val state = activity.awaitRequestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            R.string.request_location_permission_rationale
        )

        // Either grant is enough, so coarse location alone lets the request go ahead.
        return state.any { it.result == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Determine location priority.
     */
    internal fun getPriority(activity: Activity, enableHighAccuracy: Boolean): Int {
        // High accuracy needs fine permission. With only coarse granted, the priority drops to
        // balanced instead of failing.
        return if (enableHighAccuracy && ActivityCompat.checkSelfPermission(
                activity.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
            LocationRequest.PRIORITY_HIGH_ACCURACY
        else
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    /**
     * Ensure the current location settings can support the desired accuracy. If these checks need to be performed
     * and we are not able to resolve them (Resolution requires an Activity), then fail the request.
     */
    internal suspend fun canLocate(activity: Activity, priority: Int): Boolean {
        // Build location settings and check if the current location settings can meet the desired priority. If not,
        // we attempt to update the settings.
        val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.create().setPriority(priority))

        val locationSettingsClient = LocationServices.getSettingsClient(activity)
        // Each path below resumes the continuation exactly once. A second resume would throw
        // IllegalStateException.
        return suspendCoroutine { continuation ->
            locationSettingsClient.checkLocationSettings(settingsRequest.build())
                .addOnSuccessListener {
                    continuation.resume(true)
                }
                .addOnFailureListener {
                    if (it is ResolvableApiException) {
                        try {
                            // The settings dialog can only be started from an Activity. The
                            // continuation waits until the user answers it.
                            activity.startResolutionForResult(it) { result ->
                                val canLocate = (result.code == Activity.RESULT_OK)
                                continuation.resume(canLocate)
                            }
                        } catch (exception: IntentSender.SendIntentException) {
                            // If the dialog cannot be launched, the result is treated the same as
                            // a refusal.
                            continuation.resume(false)
                        }
                    } else {
                        // Failed and cannot be fixed.
                        continuation.resume(false)
                    }
                }
        }
    }

    /**
     * Request the location. This will first attempt to load a cached location, and if not available will request a
     * current location.
     */
    internal suspend fun requestLocation(
        activity: Activity,
        priority: Int,
        timeout: Long,
        maximumAge: Long
    ): GeolocationResult {
        // First attempt to grab the last known location, cached by the FLP. If this exists and is fresh enough,
        // return it. If not, request a fresh location.
        val client = LocationServices.getFusedLocationProviderClient(activity)
        // A maximumAge of zero or less skips the cache, so a fresh location is always requested.
        if (maximumAge > 0) {
            val cachedLocationResult = requestCachedLocation(client)
            // An error from the cached lookup is returned as it is, without trying a fresh
            // location.
            if (cachedLocationResult.error != null) {
                return cachedLocationResult
            }
            val cachedLocation = cachedLocationResult.location
            // A missing or stale cached location falls through to a fresh request.
            if (cachedLocation != null && isLocationFreshEnough(cachedLocation, maximumAge)) {
                return cachedLocationResult
            }
        }

        // Last location was not acceptable. Request a new one with the parameters.
        return requestFreshLocation(client, priority, timeout)
    }

    /**
     * Request the last known device location.
     */
    private suspend fun requestCachedLocation(client: FusedLocationProviderClient): GeolocationResult {
        return suspendCoroutine { continuation ->
            client.lastLocation
                .addOnSuccessListener {
                    if (it != null) {
                        continuation.resume(GeolocationResult(location = it))
                    } else {
                        // A null location with a null error means "no cache", which is different
                        // from a failure.
                        continuation.resume(GeolocationResult(error = null, location = null))
                    }
                }
                .addOnCanceledListener {
                    continuation.resume(GeolocationResult(errorType = GeolocationErrorType.TIMEOUT))
                }
                .addOnFailureListener { _ ->
                    continuation.resume(GeolocationResult(errorType = GeolocationErrorType.GENERIC))
                }
        }
    }

    /**
     * Request a fresh location from the FLP.
     */
    private suspend fun requestFreshLocation(
        client: FusedLocationProviderClient,
        priority: Int,
        timeout: Long
    ): GeolocationResult {
        // Token used to cancel the location request once the timeout elapses.
        val cancellationTokenSource = CancellationTokenSource()

        return suspendCoroutine { continuation ->
            // Request a fresh location from the location services.
            client.getCurrentLocation(priority, cancellationTokenSource.token)
                .addOnSuccessListener {
                    // getCurrentLocation can succeed with a null location when no fix is found.
                    if (it != null) {
                        continuation.resume(GeolocationResult(location = it))
                    } else {
                        // No location could be determined; report it as a timeout.
                        continuation.resume(GeolocationResult(errorType = GeolocationErrorType.TIMEOUT))
                    }
                }
                .addOnCanceledListener {
                    // Cancelling the token after the timeout arrives here, so a timeout reports
                    // TIMEOUT, not GENERIC.
                    continuation.resume(GeolocationResult(errorType = GeolocationErrorType.TIMEOUT))
                }
                .addOnFailureListener { _ ->
                    continuation.resume(GeolocationResult(errorType = GeolocationErrorType.GENERIC))
                }

            // Cancel the request once the timeout elapses, if a timeout was given.
            if (timeout > 0) {
                coroutine {
                    delay(timeout)

                    // Cancelling after the task has already completed has no effect, so the
                    // continuation is not resumed again.
                    cancellationTokenSource.cancel()
                }
            }
        }
    }

    private fun isLocationFreshEnough(location: Location, maximumAge: Long): Boolean {
        // Location.time is in epoch milliseconds. For example, now 10,000 and time 7,000 give an
        // age of 3,000, which is fresh for a maximumAge of 5,000.
        val age = System.currentTimeMillis() - location.time
        return age <= maximumAge
    }
}
