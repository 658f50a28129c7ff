/*
 * Decodes share arguments from JSON, opens the system send chooser on the WebView's activity, and
 * resolves the JavaScript promise once that activity returns; addShare registers the page-side
 * script.
 */
package prirotec.plugins.share

import android.content.Intent
import android.webkit.WebView
import prirotec.common.utils.extensions.startActivityForResult
import prirotec.webview.PromiseJS
import prirotec.webview.activity
import prirotec.webview.configuration.ScriptConfiguration
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString

fun WebView.share(promiseId: String, jsonParams: String) {

    val params = Json.decodeFromString<ShareParams>(jsonParams)
    val content = params.content
    val title = params.title

    activity?.let { activity ->
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, content)
        if (!title.isNullOrEmpty() ) intent.putExtra(Intent.EXTRA_TITLE, title)
        // A null chooser title leaves the heading to the system.
        val shareIntent = Intent.createChooser(intent, null)

        // The callback does not check the result, so the promise resolves whether or not the user
        // shared anything.
        activity.startActivityForResult(shareIntent) {
            PromiseJS.resolve(promiseId, this@share)
        }
    }
}

fun ScriptConfiguration.addShare() {
    add("support/scripts/share/api.js")
}
