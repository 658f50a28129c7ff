/*
 * Drives the video identification activity under Robolectric with stubbed cameras and a local
 * upload server, and checks the result code and status each path ends with. VideoIDPhone plays the
 * user and the hardware: it starts the activity, records, submits and presses dialog buttons.
 * VideoUploadServer records each upload and is stopped after every test. All four tests install
 * the cameras before starting the activity. assertResult is the shared final check on how the
 * activity finished.
 */
package com.mivenex.id

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.view.View
import androidx.navigation.findNavController
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.VideoIDPhone
import stubs.VideoUploadServer

@RunWith(RobolectricTestRunner::class)
class VideoIDActivityTest {
    private val server = VideoUploadServer()

    @After fun stop() = server.stop()

    /**
     * Passes only when the activity is finishing and has set both the result code and the status
     * extra, e.g. RESULT_OK with "submitted".
     */
    private fun assertResult(activity: Activity, code: Int, status: String) {
        assertTrue(activity.isFinishing)
        assertEquals(code, shadowOf(activity).resultCode)
        assertEquals(status, shadowOf(activity).resultIntent.getStringExtra("status"))
    }

    /** Records [video] and submits it; the upload's answer shows [message], and closing it ends with "error". */
    private fun assertUploadFails(activity: VideoIDActivity, video: ByteArray, message: Int) {
        VideoIDPhone.recordAndSubmit(activity, video)
        assertEquals(activity.getString(message), VideoIDPhone.dialogMessage())
        // The negative button of the error dialog is what ends the activity as cancelled.
        VideoIDPhone.pressDialogButton(Dialog.BUTTON_NEGATIVE)
        assertResult(activity, Activity.RESULT_CANCELED, "error")
    }

    @Test
    fun recordsAndSubmitsTheVideo() {
        // Installed before the activity starts, so that recording has a camera to open.
        VideoIDPhone.installCameras()
        // server.start() gives the upload URL the activity is started with, and the first screen
        // shown is the rationale.
        val activity = VideoIDPhone.start(server.start())
        assertEquals(R.id.rationaleFragment, activity.findNavController(R.id.navHostFragment).currentDestination?.id)

        val video = activity.resources.openRawResource(R.raw.example_video).use { it.readBytes() }
        VideoIDPhone.recordAndSubmit(activity, video)
        // The recording must have used the installed camera whose id is "1".
        assertEquals("1", VideoIDPhone.openedCameraId())
        // Exactly one upload arrived, carrying the account id field, the MP4 type and the recorded
        // byte count.
        assertEquals(VideoUploadServer.Upload(mapOf("accountId" to "A-1"), "video/mp4", video.size.toLong()), server.uploads.single())
        // The positive button of the success dialog ends the activity with RESULT_OK.
        VideoIDPhone.pressDialogButton(Dialog.BUTTON_POSITIVE)
        assertResult(activity, Activity.RESULT_OK, "submitted")
    }

    @Test
    fun failuresEndWithTheirStatus() {
        VideoIDPhone.installCameras()
        // The camera permission denied for good: the settings dialog, then Don't allow.
        val denied = VideoIDPhone.start(server.start())
        denied.findViewById<View>(R.id.rationaleRecordButton).performClick()
        // Only the camera is requested, and the denial is then fed back by hand through
        // onRequestPermissionsResult.
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        VideoIDPhone.pressDialogButton(Dialog.BUTTON_NEGATIVE)
        assertResult(denied, Activity.RESULT_CANCELED, "reject")

        // An empty recording: the server answers ERROR_INVALID_FILE_FORMAT.
        assertUploadFails(VideoIDPhone.start(server.start()), ByteArray(0), R.string.upload_invalid_file_format_error_text)

        // No uploadUrl.
        assertResult(VideoIDPhone.start(null), Activity.RESULT_CANCELED, "error")
    }

    @Test
    fun successStatusWithAPageThatIsNotJsonIsAnError() {
        VideoIDPhone.installCameras()
        // The page answers HTML with a success status, which cannot be read as the upload's JSON
        // answer, so the generic error is shown.
        val page = MockWebServer().apply { enqueue(MockResponse().setHeader("Content-Type", "text/html").setBody("<html>Welcome</html>")) }
        // One byte of video, so the failure comes from the answer and not from the empty-file case
        // above.
        assertUploadFails(VideoIDPhone.start(page.url("/videoid/upload").toString()), ByteArray(1), R.string.upload_generic_error_text)
        page.shutdown()
    }

    @Test
    fun recordingOutlivesARotationOnPlayback() {
        VideoIDPhone.installCameras()
        // launch keeps the controller so the activity can be recreated as on a rotation.
        val controller = VideoIDPhone.launch(server.start())
        VideoIDPhone.record(controller.get(), ByteArray(3))
        // After recreation the activity must still be on the playback screen, holding the
        // recording.
        val activity = controller.recreate().get()
        assertEquals(R.id.playbackFragment2, activity.findNavController(R.id.navHostFragment).currentDestination?.id)
        // The new playback view is given a surface, as a device would after the rotation.
        VideoIDPhone.showSurface(activity.findViewById(R.id.playbackVideoView))
        VideoIDPhone.submit(activity)
        // The upload carries the three bytes recorded before the rotation.
        assertEquals(3L, server.uploads.single().videoBytes)
    }
}
