/*
 * Base fragment whose onCreateView returns the view held by EarlyInflateInterface, inflating it
 * through forceInflate only when none exists yet, and then calls onViewReady. Each instance stores
 * itself in FragmentReference.latest as it is constructed. applyOrientation runs on attach, before
 * super.onAttach, and again on resume, and back presses go to navigateBack.
 */
package prirotec.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import prirotec.common.utils.OrientationAttribute
import prirotec.common.utils.extensions.applyOrientation
import prirotec.common.utils.extensions.back
import prirotec.common.utils.extensions.onBack

/**
 * Fragment capable of early-inflation supplied by EarlyInflateInterface
 */
open class EarlyInflateFragment : Fragment(), EarlyInflateInterface {

    override var inflatedView: View? = null
    var fragmentOrientation = OrientationAttribute.ORIENTATION_PORTRAIT

    init {
        // navigateTo(id, args) clears latest, navigates and then reads it back, so this assignment
        // is how the caller gets the new fragment; a fragment constructed later overwrites it.
        FragmentReference.latest = this
    }

    override fun onResume() {
        super.onResume()
        this.applyOrientation()
    }

    override fun onAttach(context: Context) {
        this.applyOrientation()
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.onBack {
            this.navigateBack()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return this.performEarlyInflate(inflater, container, savedInstanceState).also {
            this.onViewReady(this, it)
        }
    }

    open fun navigateBack() {
        // Defines what should happen on back navigation to the parent; subclasses may override
        this.back()
    }

}
