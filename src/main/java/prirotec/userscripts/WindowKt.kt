@file:JvmName("WindowKt")

package prirotec.userscripts

import android.app.Activity

/**
 * False when the intent has no extras or lacks the key.
 */
fun Activity.getOpenWithLatestGames(): Boolean =
    intent.extras?.getBoolean("openWithLatestGames", false) ?: false
