/*
 * Supplies the navigation action from the camera screen to playback, packing the recorded file
 * path, upload URL and upload fields into the destination's arguments. The outer class cannot be
 * instantiated. Callers use the companion factory, which returns the private action type as a
 * plain NavDirections.
 */
package com.mivenex.id

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import java.io.Serializable

class Camera2FragmentDirections private constructor() {
    private data class ActionCamera2FragmentToPlaybackFragment2(
        val filePath: String,
        val uploadUrl: String,
        val uploadFields: Bundle
    ) : NavDirections {
        override fun getActionId(): Int = R.id.action_camera2Fragment_to_playbackFragment2

        @Suppress("CAST_NEVER_SUCCEEDS")
        override fun getArguments(): Bundle {
            val result = Bundle()
            // These key names must match the ones the playback screen reads for filePath,
            // uploadUrl and uploadFields.
            result.putString("filePath", this.filePath)
            result.putString("uploadUrl", this.uploadUrl)
            // Bundle is Parcelable, so uploadFields is nested as a parcelable here.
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
        fun actionCamera2FragmentToPlaybackFragment2(
            filePath: String,
            uploadUrl: String,
            uploadFields: Bundle
        ): NavDirections = ActionCamera2FragmentToPlaybackFragment2(filePath, uploadUrl, uploadFields)
    }
}
