/*
 * Writes each Bundle entry as a member of one flat JSON object.
 */
package prirotec.common.utils.extensions

import android.os.Bundle
import org.json.JSONStringer

fun Bundle.toJSONString(): String {
    return JSONStringer().run {
        `object`()
        for (key in this@toJSONString.keySet())
            // JSONStringer encodes each value according to its type.
            key(key).value(this@toJSONString.get(key))
        endObject()
        toString()
    }
}
