/*
 * Entry activity that first reports the launch intent's extras to push reporting. It then runs the
 * base class's default setup and launch, in that order.
 */
package prirotec.app

import android.os.Bundle

import prirotec.nativecore.CoreActivity
import prirotec.push.PushReporting

open class LaunchActivity : CoreActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PushReporting.activityLaunched(intent.extras)
        defaultSetup()
        defaultLaunch()
    }
}
