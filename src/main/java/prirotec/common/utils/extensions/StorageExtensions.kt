/*
 * Reads, writes and removes string values in the app's private SharedPreferences file, which is
 * named after the package.
 */
package prirotec.common.utils.extensions

import android.content.Context
import prirotec.common.utils.Logger

fun Context.readStringFromStorage(key: String, default: String? = null): String? {
    getSharedPreferences(packageName, Context.MODE_PRIVATE).apply {
        // Returns default when the key is missing, or when it holds a non-string value that makes
        // getString throw ClassCastException.
        if (contains(key))
            try {
                return getString(key, default)
            } catch (e: ClassCastException) {
                Logger.e(e)
            }

        return default
    }
}
fun Context.writeStringToStorage(key: String, value: String) {
    // Inside the block, apply() is the editor's own, which saves asynchronously.
    getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().apply {
        putString(key, value)
        apply()
    }
}
fun Context.removeStringFromStorage(key: String) {
    getSharedPreferences(packageName, Context.MODE_PRIVATE).edit().apply {
        remove(key)
        apply()
    }
}
