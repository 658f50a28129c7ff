/*
 * Turns a URI's query into a Bundle of string pairs, or returns null when there is no query.
 */
package prirotec.common.utils.extensions

import android.net.Uri
import android.os.Bundle

val Uri.parameterBundle: Bundle?
    get() = query?.let { query ->
        val parameters = query.split("&")
        Bundle().apply {
            for (parameter in parameters) {
                // Pairs without "=" are skipped, and for "a=b=c" only "b" is stored under "a".
                val keyValue = parameter.split("=")
                if (keyValue.size > 1) {
                    putString(keyValue[0], keyValue[1])
                }
            }
        }
    }
