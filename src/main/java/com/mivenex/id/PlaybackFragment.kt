/*
 * Shows the just-recorded video in a loop and lets the user either submit it for upload or discard
 * it and record again. onCreate points the single MediaPlayer at args.filePath, and onCreateView
 * registers this fragment as the texture listener. onSurfaceTextureAvailable then attaches the
 * surface, prepares and starts playback; a failure there finishes the activity with
 * RESULT_CANCELED and an error message. Submitting navigates to the upload screen with the file
 * path, upload URL and fields, while retrying deletes the file and goes back. In onDestroy the
 * player is released, and the file is deleted unless the activity is changing configuration.
 */
package com.mivenex.id

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.mivenex.id.utils.AspectAwareTextureView
import com.mivenex.id.utils.InstructionsFragment
import java.io.File

class PlaybackFragment : Fragment(), SurfaceTextureListener {

    private val args: PlaybackFragmentArgs by navArgs()
    private lateinit var currentFile: File

    private lateinit var instructionsFragment: InstructionsFragment
    private lateinit var playbackView: AspectAwareTextureView
    private var mediaPlayer: MediaPlayer = MediaPlayer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentFile = File(args.filePath)

        // When the file does not exist, no data source is set, and onViewCreated then sends the
        // user straight back.
        if (currentFile.isFile) {
            mediaPlayer.setDataSource(currentFile.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_playback, container, false)
        playbackView = view.findViewById(R.id.playbackVideoView)
        playbackView.surfaceTextureListener = this
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!currentFile.isFile) {
            returnToCamera()
            return
        }
        super.onViewCreated(view, savedInstanceState)
        instructionsFragment = childFragmentManager.findFragmentById(R.id.instructionsFragment) as InstructionsFragment

        view.findViewById<Button>(R.id.submitButton).setOnClickListener {
            showUploadPrompt()
        }

        view.findViewById<Button>(R.id.retryButton).setOnClickListener {
            stopVideoPlayback()
            returnToCamera()
        }
    }

    private fun stopVideoPlayback() {
        mediaPlayer.stop()
    }

    private fun returnToCamera() {
        // The file is deleted before navigating up, so a discarded recording does not remain on
        // disk.
        currentFile.delete()
        findNavController().navigateUp()
    }

    private fun showUploadPrompt() {
        // Rewinding before pausing means Cancel resumes playback from the start.
        mediaPlayer.seekTo(0)
        mediaPlayer.pause()

        val builder = AlertDialog.Builder(requireContext())
        builder.apply {
            setTitle(R.string.playback_upload_title)
            // Dividing bytes by 1048576 gives megabytes. For example, 3145728 bytes gives 3.0,
            // shown as "3.00 MB", and 524288 bytes gives 0.5, which is below 1 and is shown as
            // "512 KB".
            val size = currentFile.length() / 1048576f
            val text = builder.context.getString(R.string.playback_upload_text, getSizeString(size))
            setMessage(text)
            setPositiveButton(R.string.submit) { _, _ ->
                stopVideoPlayback()
                val action = PlaybackFragmentDirections.actionPlaybackFragment2ToUploadFragment(
                    currentFile.toString(), args.uploadUrl, args.uploadFields
                )
                findNavController().navigate(action)
            }
            setNegativeButton(R.string.cancel) { _, _ ->
                mediaPlayer.start()
            }
            // Without this, dismissing the dialog by back or an outside touch would leave playback
            // paused with no button pressed.
            setCancelable(false)
            show()
        }
    }

    private fun getSizeString(uploadSize: Float): String {
        return if (uploadSize >= 1) {
            // String.format uses the default locale, so the decimal separator follows the device
            // language.
            java.lang.String.format("%.2f", uploadSize) + " MB"
        } else {
            java.lang.String.format("%.0f", uploadSize * 1024) + " KB"
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        playbackView.setAspectRatio(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        val videoSurface = Surface(surface)
        try {
            mediaPlayer.setSurface(videoSurface)
            // prepare blocks until the file is ready; any exception from these calls ends the
            // activity with an error result instead of leaving a blank view.
            mediaPlayer.prepare()
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            mediaPlayer.isLooping = true
            mediaPlayer.start()
        } catch (e: Exception) {
            Log.e(this::class.toString(), e.toString())
            val intent = Intent().putExtras(
                bundleOf("status" to "error", "message" to e.localizedMessage)
            )
            requireActivity().setResult(Activity.RESULT_CANCELED, intent)
            requireActivity().finish()
            return
        }
        // Video dimensions are only known after prepare, so the aspect ratio is set here and set
        // again on each size change.
        playbackView.setAspectRatio(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        instructionsFragment.last()
    }

    override fun onDestroy() {
        mediaPlayer.release()
        // The recording is removed when this fragment is destroyed, unless it is recreated for a
        // configuration change.
        if (!requireActivity().isChangingConfigurations) currentFile.delete()
        super.onDestroy()
    }
}
