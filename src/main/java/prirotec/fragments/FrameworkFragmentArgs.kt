/*
 * Navigation arguments for the framework game: a required URL string and an orientation that
 * defaults to ORIENTATION_USER. toBundle writes them under the keys "URL" and "orientation", and
 * fromBundle reads the same keys, so the two must stay in step.
 */
package prirotec.fragments

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import prirotec.common.utils.OrientationAttribute

import java.io.Serializable

data class FrameworkFragmentArgs(
    val URL: String,
    val orientation: OrientationAttribute = OrientationAttribute.ORIENTATION_USER
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("URL", this.URL)
        // The orientation is stored as a Parcelable if OrientationAttribute implements Parcelable,
        // otherwise as a Serializable. If it implements neither, the key is left out and
        // fromBundle falls back to the default.
        if (Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
            result.putParcelable("orientation", this.orientation as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(OrientationAttribute::class.java)) {
            result.putSerializable("orientation", this.orientation as Serializable)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FrameworkFragmentArgs {
            // The class loader is set so that a parcelable or serializable orientation can be
            // unmarshalled with this module's classes.
            bundle.classLoader = FrameworkFragmentArgs::class.java.classLoader
            val url: String
            if (bundle.containsKey("URL")) {
                url = bundle.getString("URL")
                    ?: throw IllegalArgumentException("Argument \"URL\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"URL\" is missing and does not have an android:defaultValue")
            }

            val orientation: OrientationAttribute
            if (bundle.containsKey("orientation")) {
                if (!Parcelable::class.java.isAssignableFrom(OrientationAttribute::class.java) && !Serializable::class.java.isAssignableFrom(
                        OrientationAttribute::class.java
                    )
                ) {
                    throw UnsupportedOperationException(OrientationAttribute::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }

                // A key that is present but null throws here, while an absent key yields
                // ORIENTATION_USER. A stored value of another type fails the cast.
                orientation = bundle.get("orientation") as OrientationAttribute?
                    ?: throw IllegalArgumentException("Argument \"orientation\" is marked as non-null but was passed a null value.")
            } else {
                orientation = OrientationAttribute.ORIENTATION_USER
            }

            return FrameworkFragmentArgs(url, orientation)
        }
    }
}
