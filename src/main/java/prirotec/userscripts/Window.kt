/*
 * Script asset paths under one shared prefix, plus a reader for the launching intent's
 * openWithLatestGames flag.
 */
package prirotec.userscripts

import android.app.Activity

object Window {
    private const val pathPrefix = "support/scripts/window"
    const val open = "$pathPrefix/open.js"
    const val openWithLatestGames = "$pathPrefix/openWithLatestGames.js"
    const val support = "$pathPrefix/support.js"
}

/**
 * Yields false when the intent has no extras or the key is absent.
 */
fun Activity.getOpenWithLatestGames(): Boolean =
    intent.extras?.getBoolean("openWithLatestGames", false) ?: false
