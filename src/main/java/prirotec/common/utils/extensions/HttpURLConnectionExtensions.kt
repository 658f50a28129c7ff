/*
 * Converts connection response headers to a flat map and adds request headers from a map.
 */
package prirotec.common.utils.extensions

import java.net.HttpURLConnection
import java.util.HashMap
import java.util.Locale

fun HttpURLConnection.getResponseHeaders(): Map<String, String> {
    val headers = HashMap<String, String>()
    this.headerFields.forEach { entry ->
        headers[entry.key?.lowercase(Locale.ROOT) ?: return@forEach] = entry.value.joinToString(
            ",")
    }
    return headers
}

fun HttpURLConnection.applyRequestHeaders(headers: Map<String, String>) {
    // addRequestProperty adds to any existing value for the same key rather than replacing it.
    headers.forEach { this.addRequestProperty(it.key, it.value) }
}
