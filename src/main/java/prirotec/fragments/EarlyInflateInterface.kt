package prirotec.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import prirotec.common.utils.extensions.call
import prirotec.common.utils.extensions.parameterBundle

/**
 * The interface implements methods that enable early-inflation for the fragment on which this is implemented
 */
interface EarlyInflateInterface {

    /**
     * This holds a reference to the inflated view
     */
    var inflatedView: View?

    /**
     * This allows for a manual view inflation trigger, to get the inflated view immediately (eg, if the fragment
     *  has been loaded and the view is required, but a valid View hasn't been loaded)
     *
     * Your implementation would look something like this:
     *  override fun forceInflate(inflater: LayoutInflater) = this.forceInflate(R.layout.fragment_XYZ, inflater)
     *
     */
    fun forceInflate(inflater: LayoutInflater): View? = null

    /**
     * Inflates the given layout into inflatedView if no view has been inflated yet, and reports it through onViewReady
     */
    fun forceInflate(resID: Int, inflater: LayoutInflater): View? {
        // Inflated with no parent, so the view can exist before the fragment has a container;
        // later calls reuse the same view.
        if (this.inflatedView == null) {
            this.inflatedView = inflater.inflate(resID, null, false)
        }
        val view = this.inflatedView ?: return null
        // This runs on every call, not only on the first inflation.
        this.onViewReady(view)
        return this.inflatedView
    }

    /**
     * Returns the early-inflated view, inflating it through forceInflate if none exists yet.
     *
     */
    fun performEarlyInflate(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The default forceInflate(inflater) returns null, so an implementer that does not
        // override it gets no view here.
        if (this.inflatedView == null) {
            this.inflatedView = this.forceInflate(inflater)
        }
        return this.inflatedView
    }

    /**
     * Called once the view + components of the fragment are loaded
     */
    fun onViewReady(view: View) {

    }

    fun onViewReady(fragment: Fragment, view: View?) {

    }

    /**
     * This method is triggered internally, to navigate to a destination with a caller-determined id. It
     *  will return the View instance of this new fragment, assuming that it inherits from EarlyInflateInterface
     *
     */
    fun navigateTo(destination: String, args: Bundle?): View? {
        // The route id comes from a member named navigateTo_<destination>; a null result means
        // there is no route, and the caller falls back.
        val id = this.call<Int>("navigateTo_$destination") ?: return null
        val fragment = this as Fragment
        return this.navigateTo(id, args)?.let { frg: Fragment ->
            (frg as? EarlyInflateInterface)?.forceInflate(fragment.layoutInflater)
        }
    }

    fun navigateTo(id: Int, args: Bundle?): Fragment? {
        // Cleared before navigating so that a non-null latest afterwards is a fragment created
        // during navigate(); cleared again so the reference is not kept.
        FragmentReference.latest = null
        (this as Fragment).findNavController().navigate(id, args)
        return FragmentReference.latest?.also {
            FragmentReference.latest = null
        }
    }

    fun processNavWithUrl(url: String): View? {
        val parsedUrl = Uri.parse(url)
        val scheme = parsedUrl.scheme?.lowercase() ?: return null
        val bundle = Bundle().apply { putString("URL", url) }
        return navigateTo(scheme.replace("-", ""), bundle) ?: run {
            when (scheme) {
                "https", "http" -> {
                    // An http or https URL with no route opens in a Custom Tab; no fragment view
                    // exists, so the result is null.
                    CustomTabsIntent.Builder()
                        .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                        .build().launchUrl((this as Fragment).requireContext(), parsedUrl)

                }
                else -> {
                    // Query parameters are forwarded as a Bundle; the result is null whatever
                    // launchActivityWithUrl returns.
                    val params = parsedUrl.parameterBundle
                    this.launchActivityWithUrl(url, params)
                }
            }
            null
        }
    }

    /**
     * Launches an activity for a URL whose scheme is neither http nor https and has no navigation route.
     *  Returns false by default.
     *
     */
    fun launchActivityWithUrl(url: String, parameterBundle: Bundle?): Boolean {
        return false
    }


}
