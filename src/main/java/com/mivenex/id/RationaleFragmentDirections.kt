/*
 * Builds the navigation action from the rationale screen to the camera screen, carrying recording
 * size, bit rate, duration and the upload target. The companion factory creates the private action
 * class, whose getArguments copies each value into a new Bundle under its argument name.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

class RationaleFragmentDirections private constructor() {
  private data class ActionRationaleFragmentToCamera2Fragment(
    val width: Int = 720,
    val height: Int = 1280,
    val bitRate: Int = -1,
    val duration: Int = 15,
    val uploadUrl: String,
    val uploadFields: Bundle
  ) : NavDirections {
    /**
     * The navigation graph action this direction triggers.
     */
    override fun getActionId(): Int = R.id.action_rationaleFragment_to_camera2Fragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      result.putInt("width", this.width)
      result.putInt("height", this.height)
      result.putInt("bitRate", this.bitRate)
      result.putInt("duration", this.duration)
      result.putString("uploadUrl", this.uploadUrl)
      // Bundle implements Parcelable, so uploadFields is stored through putParcelable here.
      if (Parcelable::class.java.isAssignableFrom(Bundle::class.java)) {
        result.putParcelable("uploadFields", this.uploadFields as Parcelable)
      } else {
        if (!Serializable::class.java.isAssignableFrom(Bundle::class.java)) {
          throw UnsupportedOperationException(Bundle::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putSerializable("uploadFields", this.uploadFields as Serializable)
      }
      return result
    }
  }

  companion object {
    /**
     * Only uploadUrl and uploadFields lack defaults, so passing just those two yields width 720,
     * height 1280, bitRate -1 and duration 15.
     */
    public fun actionRationaleFragmentToCamera2Fragment(
      width: Int = 720,
      height: Int = 1280,
      bitRate: Int = -1,
      duration: Int = 15,
      uploadUrl: String,
      uploadFields: Bundle
    ): NavDirections = ActionRationaleFragmentToCamera2Fragment(
        width, height, bitRate, duration, uploadUrl, uploadFields)
  }
}
