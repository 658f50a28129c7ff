/*
 * Supplies the navigation action from the playback screen to the upload screen. The companion
 * factory wraps the three values in a private NavDirections object. That object reports the action
 * id and packs the values into a Bundle with the same keys and layout as
 * PlaybackFragmentArgs.toBundle.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

class PlaybackFragmentDirections private constructor() {
  private data class ActionPlaybackFragment2ToUploadFragment(
    val filePath: String,
    val uploadUrl: String,
    val uploadFields: Bundle
  ) : NavDirections {
    /**
     * The keys written by getArguments must match the ones UploadFragmentArgs.fromBundle reads.
     */
    override fun getActionId(): Int = R.id.action_playbackFragment2_to_uploadFragment

    @Suppress("CAST_NEVER_SUCCEEDS")
    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putString("filePath", this.filePath)
      result.putString("uploadUrl", this.uploadUrl)
      // Bundle is Parcelable, so uploadFields is stored as a nested parcelable under its key.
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
  }

  companion object {
    /**
     * Callers only see the NavDirections interface, since the implementing class is private.
     */
    fun actionPlaybackFragment2ToUploadFragment(
      filePath: String,
      uploadUrl: String,
      uploadFields: Bundle
    ): NavDirections =
        ActionPlaybackFragment2ToUploadFragment(filePath, uploadUrl, uploadFields)
  }
}
