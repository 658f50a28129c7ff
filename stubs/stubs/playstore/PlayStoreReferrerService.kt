// Stands in for the Play Store's install-referrer service (com.android.vending's
// GetInstallReferrerService), which Robolectric's device lacks. It answers each app with the
// referrer the store holds for that app's package, over the AIDL stub from the installreferrer AAR.
package stubs.playstore

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

class PlayStoreReferrerService(private val referrers: Map<String, String>) : IGetInstallReferrerService.Stub() {
    override fun c(request: Bundle): Bundle =
        Bundle().apply { putString("install_referrer", referrers[request.getString("package_name")]) }

    companion object {
        private const val STORE = "com.android.vending"
        private const val SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService"

        /** Installs the Play Store with its referrer service bound to [referrers] (package to referrer). */
        fun install(context: Context, referrers: Map<String, String>) {
            val app = ApplicationInfo().apply { packageName = STORE }
            @Suppress("DEPRECATION")
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                packageName = STORE
                versionCode = 80837300
                applicationInfo = app
                services = arrayOf(ServiceInfo().apply { packageName = STORE; name = SERVICE; applicationInfo = app })
            })
            shadowOf(context.applicationContext as Application).setComponentNameAndServiceForBindService(
                ComponentName(STORE, SERVICE), PlayStoreReferrerService(referrers))
        }
    }
}
