/*
 * Converts the three navigation arguments of the playback screen between a typed object and a
 * Bundle. toBundle writes filePath and uploadUrl as strings and nests uploadFields under its own
 * key. fromBundle reads the same three keys back and rejects a Bundle where any key is absent or
 * holds null. A round trip through both methods therefore gives an equal object.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class PlaybackFragmentArgs(
  val filePath: String,
  val uploadUrl: String,
  val uploadFields: Bundle
) : NavArgs {
  @Suppress("CAST_NEVER_SUCCEEDS")
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("filePath", this.filePath)
    result.putString("uploadUrl", this.uploadUrl)
    // Bundle implements Parcelable, so this branch is the one that stores uploadFields, and the
    // Serializable and exception branches do not run for this type.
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
    fun fromBundle(bundle: Bundle): PlaybackFragmentArgs {
      // The class loader is set before any read so that values unparcelled from this Bundle
      // resolve their classes through this class's loader.
      bundle.setClassLoader(PlaybackFragmentArgs::class.java.classLoader)
      // Each required argument is checked twice: a missing key and a key mapped to null both throw
      // IllegalArgumentException, each with its own message.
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
          // The value is read untyped and then cast, so a non-Bundle value stored under this key
          // makes the cast throw ClassCastException, which is not caught here.
          __uploadFields = bundle.get("uploadFields") as Bundle?
        } else {
          throw UnsupportedOperationException(Bundle::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__uploadFields == null) {
          throw IllegalArgumentException("Argument \"uploadFields\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"uploadFields\" is missing and does not have an android:defaultValue")
      }
      return PlaybackFragmentArgs(__filePath, __uploadUrl, __uploadFields)
    }
  }
}
