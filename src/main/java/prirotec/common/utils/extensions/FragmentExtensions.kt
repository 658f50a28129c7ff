/*
 * Fragment helpers for navigating back, reading typed arguments, applying a requested screen
 * orientation and handling the back press.
 */
package prirotec.common.utils.extensions

import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import prirotec.common.utils.OrientationAttribute

fun Fragment.back(){
    // navigateUp returns false when there is nothing left to pop, so the host activity is closed.
    if(!findNavController().navigateUp())
        requireActivity().finish()
}

fun Fragment.getOrientation(): OrientationAttribute{
    // Falls back to portrait when there are no arguments or no "orientation" entry.
    return (arguments?.get("orientation") as OrientationAttribute?) ?: OrientationAttribute.ORIENTATION_PORTRAIT
}

inline fun <reified T> Fragment.argument(key: String): T? {
    return arguments?.get(key) as T?
}

fun Fragment.applyOrientation(){
    this.activity?.requestedOrientation = this.getOrientation().value
}

fun Fragment.onBack(lambda: () -> Unit){
    // Passing the fragment as lifecycle owner removes the callback once the fragment is destroyed.
    requireActivity().onBackPressedDispatcher.addCallback(this) {
        lambda.invoke()
    }
}
