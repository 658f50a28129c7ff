/*
 * Reads the app's install referrer and settles the WebView JavaScript promise named by promiseId
 * with it. The connection is asynchronous, so the setup callback resolves with the referrer string
 * on OK and rejects with the response code otherwise.
 */
package prirotec.plugins.deferreddeeplinking

import android.webkit.WebView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import prirotec.common.utils.Logger
import prirotec.webview.PromiseJS

fun WebView.getReferrer(promiseId: String) {
    val webView = this
    val referrerClient = InstallReferrerClient
        .newBuilder(context)
        .build()

    referrerClient.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            try {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Reading installReferrer can throw, so the catch rejects the same promise
                        // and logs the error rather than leaving it unsettled.
                        PromiseJS.resolve(promiseId, webView, referrerClient.installReferrer.installReferrer)
                    }
                    else -> {
                        PromiseJS.reject(promiseId, webView, "Error response code: $responseCode")
                    }
                }
            } catch (e: Exception) {
                PromiseJS.reject(promiseId, webView, "Error: ${e.localizedMessage}")
                Logger.e(e)
            }
            // This runs after a resolve, a reject or a caught exception, so the client is closed
            // once per setup callback.
            referrerClient.endConnection()
        }

        override fun onInstallReferrerServiceDisconnected() {
        }
    })
}
