/*
 * Reads string resources by id or by resource name, returning null when no resource is found.
 */
package prirotec.common.utils.extensions

import android.annotation.SuppressLint
import android.content.Context

fun Context.getConfig(resourceId: Int): String? {
    return this.resources?.getString(resourceId)
}

// Looks up a string resource by its name
@SuppressLint("DiscouragedApi")
fun Context.getConfig(key: String): String? {
    val resourceID = this.resources.getIdentifier(key, "string", this.packageName)
    // getIdentifier returns 0 when there is no string resource with that name.
    if (resourceID != 0) {
        return getConfig(resourceID)
    }
    return null
}
