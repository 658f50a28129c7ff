/*
 * Base activity that prepares the app shell and hands launch data to a navigation graph.
 * Subclasses use two protected steps: defaultSetup starts tracking, configures the window and
 * WebView defaults from the intent extras, and starts listening for deeplinks; defaultLaunch
 * collects Magnes data, builds the start arguments and binds the nav host. Deeplink URIs, from the
 * launching intent or from later DeeplinkEvents, are written to storage under one key, so each new
 * link replaces the previous one. The listener stays registered until onDestroy.
 */
package prirotec.nativecore

import android.net.Uri
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import prirotec.common.activities.CommonActivity
import prirotec.common.events.DeeplinkEvent
import prirotec.common.events.Event
import prirotec.common.utils.extensions.checkFullscreen
import prirotec.common.utils.extensions.readStringFromStorage
import prirotec.common.utils.extensions.writeStringToStorage
import prirotec.extensions.defaultSetupWindow
import prirotec.extensions.setupWebViewDefaults
import prirotec.plugins.tracking.Tracking
import lib.android.paypal.com.magnessdk.MagnesResult
import lib.android.paypal.com.magnessdk.MagnesSDK
import lib.android.paypal.com.magnessdk.MagnesSettings
import java.util.UUID

open class CoreActivity : CommonActivity() {
    private lateinit var navController: NavController

    protected fun defaultSetup() {
        Tracking.setup(applicationContext)

        defaultSetupWindow()

        setupWebViewDefaults(intent.extras)

        // The listener is registered under the event's qualified class name, and `.also` keeps
        // this exact lambda instance, because removal in onDestroy needs the same reference.
        Event.addListener(DeeplinkEvent::class.qualifiedName!!, { event: DeeplinkEvent ->
            storeDeeplinkData(event.intent.data)
        }.also { deeplinkListener = it })

        // The link that started this activity is stored directly as well, next to the links that
        // later events deliver.
        storeDeeplinkData(intent.data)
    }

    /**
     * Removed when this activity is destroyed, so a recreated activity does not keep the old one.
     */
    private var deeplinkListener: ((DeeplinkEvent) -> Unit)? = null

    override fun onDestroy() {
        deeplinkListener?.let { Event.removeListener(it) }
        super.onDestroy()
    }

    override fun onPause() {
        Tracking.onPause()
        super.onPause()
    }

    override fun onResume() {
        checkFullscreen()
        Tracking.onResume()
        super.onResume()
    }

    protected fun defaultLaunch(navHostFragmentId: Int = R.id.navHostFragment) {
        // Magnes is set up and submits its data before the layout exists, so its client metadata
        // id can go into the start arguments as "ppid".
        val result: MagnesResult = initMagnes()

        // These become the start destination's arguments: "session" is a fresh UUID on every
        // launch, while "install" stays the same across launches once stored.
        val bundle = bundleOf(
            "link" to intent.dataString,
            "url" to getString(R.string.ENVIRONMENT_ENDPOINT_URL),
            "session" to UUID.randomUUID().toString(),
            "install" to getInstallId(),
            "version" to getProtocolVersion(),
            "ppid" to result.paypalClientMetaDataId
        )

        setContentView(R.layout.activity_main)

        // setContentView must run first, because the fragment lives in activity_main; if the id
        // finds nothing or finds another fragment type, this cast throws.
        val navHostFragment = supportFragmentManager.findFragmentById(navHostFragmentId) as NavHostFragment
        navController = navHostFragment.navController
        navController.setGraph(R.navigation.app_nav, bundle)
    }

    private fun initMagnes() : MagnesResult {
        MagnesSDK.getInstance().setUp(
            MagnesSettings.Builder(applicationContext).build()
        )
        return MagnesSDK.getInstance().collectAndSubmit(applicationContext)
    }

    private fun getInstallId() : String {
        // The first call creates and saves a UUID; every later call returns the saved value.
        var result = applicationContext.readStringFromStorage("installID")
        if (result == null) {
            result = UUID.randomUUID().toString()
            applicationContext.writeStringToStorage("installID", result)
        }

        return result
    }

    private fun getProtocolVersion() : String {
        val packageInfo = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0)
        // Keeps only the text before the first space, so "3.2.0 beta" gives "3.2.0", and a name
        // with no space is returned whole.
        return packageInfo.versionName.substringBefore(" ")
    }

    protected fun storeDeeplinkData(launchData: Uri?) {
        // A null URI is ignored, and a storage failure is only logged, so launch continues either
        // way.
        if (launchData != null) {
            try {
                applicationContext.writeStringToStorage("deeplinkingData", launchData.toString())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
