/*
 * Lets web content record an Adjust event. It decodes the JSON into an event name and string
 * payload, adds each payload entry as a callback parameter, then settles the promise identified by
 * promiseId through PromiseJS.
 */
package prirotec.plugins.tracking

import android.webkit.WebView
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import prirotec.webview.PromiseJS
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

fun WebView.trackEvent(promiseId: String, jsonParams: String) {
    try {
        val params = Json.decodeFromString<TrackEventParams>(jsonParams)
        val event = AdjustEvent(params.eventName)
        params.payload.forEach { (key, value) -> event.addCallbackParameter(key, value) }
        Adjust.trackEvent(event)
        PromiseJS.resolve(promiseId, this)
    } catch (exception: Exception) {
        // Any exception, including malformed JSON or non-string payload values, rejects the
        // promise rather than propagating.
        PromiseJS.reject(promiseId, this, "Adjust track event error: ${exception.localizedMessage}. Please ensure payload data json is in \"[string]: string\" format.")
    }
}
