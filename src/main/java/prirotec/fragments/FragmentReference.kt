package prirotec.fragments

import androidx.fragment.app.Fragment

/**
 * This object references the last instantiated fragment
 *
 */
object FragmentReference {
    /**
     * Set by each EarlyInflateFragment init; navigateTo(id, args) clears it before and after
     * navigating.
     */
    var latest: Fragment? = null
}
