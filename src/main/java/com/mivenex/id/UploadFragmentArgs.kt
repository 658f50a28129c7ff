/*
 * Carries the three required arguments of an upload destination, a file path, an upload URL and a
 * bundle of upload fields, to and from a navigation Bundle. toBundle writes each value under a
 * fixed key, and fromBundle reads the same keys back, so the key strings in both methods must stay
 * identical. fromBundle accepts no defaults: an absent key or a null value ends in
 * IllegalArgumentException rather than a partly filled object.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class UploadFragmentArgs(
        val filePath: String,
        val uploadUrl: String,
        val uploadFields: Bundle
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("filePath", this.filePath)
        result.putString("uploadUrl", this.uploadUrl)
        // Bundle implements Parcelable, so uploadFields is stored as a nested Parcelable and the
        // other two branches are not reached for this type.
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
        fun fromBundle(bundle: Bundle): UploadFragmentArgs {
            // Sets the class loader before any read so nested values such as uploadFields can be
            // unparcelled with this app's classes.
            bundle.setClassLoader(UploadFragmentArgs::class.java.classLoader)
            val __filePath : String?
            if (bundle.containsKey("filePath")) {
                __filePath = bundle.getString("filePath")
                if (__filePath == null) {
                    throw IllegalArgumentException("Argument \"filePath\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"filePath\" is missing and does not have an android:defaultValue")
            }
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
                    // Bundle passes the type check, so the stored value is read back and cast; a
                    // stored value of another type would fail the cast with ClassCastException.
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
            return UploadFragmentArgs(__filePath, __uploadUrl, __uploadFields)
        }
    }
}
