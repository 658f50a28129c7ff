// Stands in for Google Play services' fused location provider and location settings
// (play-services-location's LocationServices), whose calls fail at once where Play services are
// missing, as under Robolectric. The clients it hands out answer from Android's LocationManager,
// which Robolectric shadows. Only the members the app calls are served.
package stubs.location

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.Priority
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            client(activity) { manager, method, args ->
                when (method) {
                    "getLastLocation" -> lastLocation(manager)
                    "getCurrentLocation" -> currentLocation(activity, manager, args[0] as Int, args[1] as CancellationToken)
                    else -> throw UnsupportedOperationException(method)
                }
            }

        @JvmStatic
        @Implementation
        fun getSettingsClient(activity: Activity): SettingsClient =
            client(activity) { manager, method, _ ->
                if (method != "checkLocationSettings") throw UnsupportedOperationException(method)
                checkLocationSettings(activity, manager)
            }

        private inline fun <reified T> client(activity: Activity, crossinline answer: (LocationManager, String, Array<Any?>) -> Any?): T {
            val manager = activity.getSystemService(LocationManager::class.java)
            return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
                answer(manager, method.name, args ?: emptyArray())
            } as T
        }

        /** The newest fix any enabled provider holds, as the fused provider's cache would. */
        private fun lastLocation(manager: LocationManager): Task<Location?> =
            Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

        /** One fix from GPS for high accuracy, else from the network provider; cancelled with the token. */
        private fun currentLocation(activity: Activity, manager: LocationManager, priority: Int, token: CancellationToken): Task<Location?> {
            val source = TaskCompletionSource<Location?>(token)
            val signal = CancellationSignal()
            token.onCanceledRequested { signal.cancel() }
            val provider = if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            manager.getCurrentLocation(provider, signal, activity.mainExecutor) { source.trySetResult(it) }
            return source.task
        }

        /** Succeeds while location is on; otherwise fails with the settings screen as resolution. */
        private fun checkLocationSettings(activity: Activity, manager: LocationManager): Task<LocationSettingsResponse> =
            if (manager.isLocationEnabled) {
                Tasks.forResult(LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, null)))
            } else {
                val settings = PendingIntent.getActivity(activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
                Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)))
            }
    }
}
