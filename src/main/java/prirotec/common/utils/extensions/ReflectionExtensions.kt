/*
 * Calls a public method on the receiver, found by name and parameter types, and returns its result
 * as T, or null after logging any exception.
 */
package prirotec.common.utils.extensions

import prirotec.common.utils.Logger

@Suppress("UNCHECKED_CAST")
fun <T> Any.call(methodName: String, vararg params: Class<*>): T? {
    return try {
        val method = javaClass.getMethod(methodName, *params)
        method.invoke(this) as T
    } catch (e: Exception) {
        Logger.w("Navigation reflection failed, reverting to default. Error: ${e.localizedMessage}")
        null
    }
}
