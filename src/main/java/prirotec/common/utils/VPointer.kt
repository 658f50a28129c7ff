/*
 * Wraps any object in a WeakReference; PointerExtensions stores objects this way.
 */
package prirotec.common.utils

import java.lang.ref.WeakReference

fun <T> weak(obj: T): WeakReference<T> {
    return WeakReference(obj)
}
