/*
 * Carries the recording settings and upload target for the camera screen, and converts them to and
 * from a Bundle under the keys width, height, bitRate, duration, uploadUrl and uploadFields.
 * toBundle writes every field. fromBundle reads them back, giving the four integers the same
 * defaults as the constructor when a key is absent. It throws IllegalArgumentException when either
 * upload argument is missing or null. The key strings in both methods must stay identical for a
 * round trip to work.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class Camera2FragmentArgs(
        val width: Int = 720,
        val height: Int = 1280,
        val bitRate: Int = -1,
        val duration: Int = 15,
        val uploadUrl: String,
        val uploadFields: Bundle
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("width", this.width)
        result.putInt("height", this.height)
        result.putInt("bitRate", this.bitRate)
        result.putInt("duration", this.duration)
        result.putString("uploadUrl", this.uploadUrl)
        // Bundle implements Parcelable, so this first branch is the one taken and uploadFields is
        // stored as a nested parcelable; the other branches only apply to types that are not
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(Bundle::class.java)) {
            result.putParcelable("uploadFields", this.uploadFields as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(Bundle::class.java)) {
            result.putSerializable("uploadFields", this.uploadFields as Serializable)
        } else {
            throw UnsupportedOperationException(Bundle::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): Camera2FragmentArgs {
            // The class loader is set before any read so that the nested uploadFields bundle is
            // unmarshalled with the app's classes.
            bundle.classLoader = Camera2FragmentArgs::class.java.classLoader
            val __width : Int
            // Example: a bundle holding only uploadUrl and uploadFields yields width 720, height
            // 1280, bitRate -1 and duration 15.
            if (bundle.containsKey("width")) {
                __width = bundle.getInt("width")
            } else {
                __width = 720
            }
            val __height : Int
            if (bundle.containsKey("height")) {
                __height = bundle.getInt("height")
            } else {
                __height = 1280
            }
            val __bitRate : Int
            if (bundle.containsKey("bitRate")) {
                __bitRate = bundle.getInt("bitRate")
            } else {
                __bitRate = -1
            }
            val __duration : Int
            if (bundle.containsKey("duration")) {
                __duration = bundle.getInt("duration")
            } else {
                __duration = 15
            }
            // A key that is present but holds null is rejected just like a missing key, so the
            // non-null constructor parameter is never handed null.
            val __uploadUrl : String?
            if (bundle.containsKey("uploadUrl")) {
                __uploadUrl = bundle.getString("uploadUrl")
                if (__uploadUrl == null) {
                    throw IllegalArgumentException("Argument \"uploadUrl\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"uploadUrl\" is missing and does not have an android:defaultValue")
            }
            val __uploadFields : Bundle?
            if (bundle.containsKey("uploadFields")) {
                if (Parcelable::class.java.isAssignableFrom(Bundle::class.java) ||
                        Serializable::class.java.isAssignableFrom(Bundle::class.java)) {
                    // get returns an untyped value, so a non-Bundle stored under this key fails
                    // the cast with ClassCastException rather than IllegalArgumentException.
                    __uploadFields = bundle.get("uploadFields") as Bundle?
                } else {
                    throw UnsupportedOperationException(Bundle::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__uploadFields == null) {
                    throw IllegalArgumentException("Argument \"uploadFields\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"uploadFields\" is missing and does not have an android:defaultValue")
            }
            return Camera2FragmentArgs(__width, __height, __bitRate, __duration, __uploadUrl, __uploadFields)
        }
    }
}
