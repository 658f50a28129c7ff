// Stands in for the phone that VideoIDActivity runs on and for its user: a back and a front
// camera (Robolectric's ShadowCameraManager), the display that hands each TextureView its surface,
// the video encoder that fills the file Robolectric's MediaRecorder leaves empty (with the media
// info ShadowMediaPlayer needs to play that file), and the taps of a user going through the screens.
package stubs

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import com.mivenex.id.R
import com.mivenex.id.VideoIDActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.net.URLEncoder

object VideoIDPhone {
    /** Camera "0" faces back, "1" faces front. */
    fun installCameras() {
        val cameras = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            shadowOf(cameras).addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            })
        }
    }

    /** The id of the camera that was opened last. */
    fun openedCameraId(): String = ReflectionHelpers.getStaticField<CameraDevice>(ShadowCameraManager::class.java, "lastDevice").id

    /** Starts VideoIDActivity with the extras a page URL gives: its query parameters as strings. */
    fun start(uploadUrl: String?): VideoIDActivity = launch(uploadUrl).get()

    fun launch(uploadUrl: String?): ActivityController<VideoIDActivity> {
        val extras = bundleOf("width" to "720", "height" to "1280", "duration" to "15", "accountId" to "A-1")
        uploadUrl?.let { extras.putString("uploadUrl", URLEncoder.encode(it, "UTF-8")) }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("videoid://record")).putExtras(extras)
        return Robolectric.buildActivity(VideoIDActivity::class.java, intent).setup()
    }

    /** [record], then [submit]. */
    fun recordAndSubmit(activity: VideoIDActivity, video: ByteArray) {
        record(activity, video)
        submit(activity)
    }

    /**
     * From the rationale with the camera permission granted: Record, Next, record, stop (the
     * recording holding [video]); returns on the playback screen.
     */
    fun record(activity: VideoIDActivity, video: ByteArray) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap(activity, R.id.rationaleRecordButton)
        showSurface(activity.findViewById(R.id.textureView))
        waitFor { activity.findViewById<View>(R.id.nextButton).visibility == View.VISIBLE }
        tap(activity, R.id.nextButton)
        tap(activity, R.id.recordToggleButton)
        val file = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".mp4") }
        file.writeBytes(video)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo())
        tap(activity, R.id.recordToggleButton)
        showSurface(activity.findViewById(R.id.playbackVideoView))
    }

    /** On the playback screen: Submit; returns once the upload's answer dialog shows. */
    fun submit(activity: VideoIDActivity) {
        tap(activity, R.id.submitButton)
        val prompt = ShadowDialog.getLatestDialog()
        pressDialogButton(Dialog.BUTTON_POSITIVE)
        waitFor { ShadowDialog.getLatestDialog() !== prompt }
    }

    fun dialogMessage(): CharSequence = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text

    fun pressDialogButton(which: Int) {
        ShadowDialog.getLatestDialog().findViewById<Button>(
            if (which == Dialog.BUTTON_POSITIVE) android.R.id.button1 else android.R.id.button2).performClick()
        idle()
    }

    private fun tap(activity: VideoIDActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun showSurface(view: TextureView) {
        view.setSurfaceTexture(SurfaceTexture(0))
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(view.surfaceTexture!!, 720, 1280)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] (background threads post to it), for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) { if (done()) return; idle(); Thread.sleep(20) }
        error("timed out")
    }
}
