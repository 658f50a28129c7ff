/*
 * Extension helpers that find an activity's content view, read string resources through the
 * application context, and switch system bars by orientation. setSystemUI remembers the last root
 * view height in a file-level variable and does nothing while that height is unchanged;
 * checkFullscreen resets it to 0 so the next call always applies the bar settings.
 */
package prirotec.common.utils.extensions

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private var appLayoutHeight = 0

fun Activity.getRootView(): View {
    return findViewById(android.R.id.content)
}

//region ResourceUtils
fun Activity.getConfig(resourceID: Int): String {
    return this.applicationContext.getString(resourceID)
}

fun Activity.getConfig(string: String): String {
    return this.applicationContext.getConfig(string) ?: ""
}
//endregion

//region ViewUtils

fun Activity.checkFullscreen() {
    appLayoutHeight = 0
    setSystemUI()
}

fun Activity.isKeyboardOpen(): Boolean {
    // On API 29 and below this always reports true, because the framework insets visibility check
    // used here only exists from API 30.
    return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        true
    else
        window.decorView.rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime())
}

fun Activity.setSystemUI() {
    // Below API 23 the landscape check is skipped, so the portrait branch (bars shown) is always
    // taken.
    val isLandscape = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    else
        false

    // The same height means the bars were already set for this layout, so reapplying is skipped.
    if(window.decorView.rootView.height == appLayoutHeight)
        return

    appLayoutHeight = window.decorView.rootView.height

    if (!isLandscape) {
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val controller = WindowInsetsControllerCompat(window, this.getRootView())
        controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
    } else {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, this.getRootView())
        controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

//endregion
