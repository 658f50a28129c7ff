/*
 * Prepares an activity's window and the WebView script setup used at launch. defaultSetupWindow
 * applies the theme and system UI, makes the content and decor backgrounds transparent, and
 * applies system UI again after every global layout. setupWebViewDefaults sets WebView debugging,
 * then registers scripts with ScriptConfiguration in a fixed order: compatibility assets,
 * geolocation, share, window handling and, if enabled, the latest-games override.
 */
package prirotec.extensions

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import prirotec.common.utils.extensions.setSystemUI
import prirotec.nativecore.R
import prirotec.plugins.geolocation.addGeolocation
import prirotec.plugins.share.addShare
import prirotec.userscripts.Window
import prirotec.userscripts.getOpenWithLatestGames
import prirotec.webview.configuration.ScriptConfiguration

fun Activity.defaultSetupWindow() {
    setTheme(R.style.MainTheme_NoActionBar)

    setSystemUI()

    window.apply {
        val content = findViewById<View>(android.R.id.content)
        content.setBackgroundColor(Color.TRANSPARENT)
        decorView.setBackgroundColor(Color.TRANSPARENT)

        // Runs on every layout pass of the content view, so system UI is set again after each one.
        content.viewTreeObserver.addOnGlobalLayoutListener {
            this@defaultSetupWindow.setSystemUI()
        }
    }
}

private fun getDebuggingEnabled(intentExtras: Bundle?): Boolean =
    intentExtras?.getBoolean("debuggingEnabled", false) ?: false

fun Activity.setupWebViewDefaults(intentExtras: Bundle?) {
    // chrome dev tools debugging is controlled by the launching intent's extras in debuggable builds
    val isDebuggableBuild = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Enabled only when the build is debuggable and the "debuggingEnabled" extra is true; a
    // missing bundle or extra counts as false.
    WebView.setWebContentsDebuggingEnabled(isDebuggableBuild && getDebuggingEnabled(intentExtras))

    // Add a compatibility scripts to script execution
    val compatibilityScripts = assets.list("support/scripts/compatibility")
    // If assets.list returns null, no compatibility script is added; otherwise each file name is
    // appended to the folder path.
    compatibilityScripts?.let {
        for (compatibilityScript in it) {
            ScriptConfiguration.add("support/scripts/compatibility/$compatibilityScript")
        }
    }

    ScriptConfiguration.addGeolocation()
    ScriptConfiguration.addShare()

    //add latest window handling to the webview
    ScriptConfiguration.add(Window.open)
    ScriptConfiguration.add(Window.support)

    //overwrite window handling for latest games links
    if(getOpenWithLatestGames())
        // Registered after Window.open and Window.support, so it is the last script added.
        ScriptConfiguration.add(Window.openWithLatestGames)
}
