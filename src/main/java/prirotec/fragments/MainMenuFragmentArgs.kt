/*
 * Converts the main menu screen's single navigation argument, an OrientationAttribute, to and from
 * a Bundle under the key "orientation". toBundle writes it only if the type is Parcelable or
 * Serializable. fromBundle reads it back and falls back to portrait when the key is absent.
 */
package prirotec.fragments

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import prirotec.common.utils.OrientationAttribute
import java.io.Serializable

data class MainMenuFragmentArgs(
    val orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_PORTRAIT
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // The type is tested at runtime. If it implements neither interface, nothing is written,
        // and fromBundle on that bundle yields the portrait default.
        if (Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
            result.putParcelable("orientation", this.orientation as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
            result.putSerializable("orientation", this.orientation as Serializable)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MainMenuFragmentArgs {
            // Sets the loader the Bundle uses to rebuild the stored value from this class's
            // classes.
            bundle.classLoader = MainMenuFragmentArgs::class.java.classLoader
            val orientation: OrientationAttribute
            if (bundle.containsKey("orientation")) {
                if (!Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java) && !Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
                    throw UnsupportedOperationException(OrientationAttribute::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }

                // A present key holding null throws IllegalArgumentException, and a value of
                // another type fails the cast with ClassCastException.
                orientation = bundle["orientation"] as OrientationAttribute? ?: throw IllegalArgumentException("Argument \"orientation\" is marked as non-null but was passed a null value.")
            } else {
                orientation = OrientationAttribute.ORIENTATION_PORTRAIT
            }

            return MainMenuFragmentArgs(orientation)
        }
    }
}
