// Start command for the video ID flow: runs com.mivenex.id.VideoIDActivity under Robolectric
// against the local upload stand-in (VideoUploadServer), on the stand-in phone (VideoIDPhone), and
// prints what happened. Run: mvn -B -q test -Dtest=AppStartVideoID
package stubs

import android.app.Dialog
import androidx.navigation.findNavController
import com.mivenex.id.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartVideoID {
    @Test
    fun run() {
        val server = VideoUploadServer()
        val uploadUrl = server.start()
        VideoIDPhone.installCameras()
        val activity = VideoIDPhone.start(uploadUrl)
        println("started VideoIDActivity with uploadUrl $uploadUrl")
        activity.findNavController(R.id.navHostFragment).addOnDestinationChangedListener { _, screen, _ -> println("screen: ${screen.displayName}") }
        val video = activity.resources.openRawResource(R.raw.example_video).use { it.readBytes() }
        VideoIDPhone.recordAndSubmit(activity, video)
        println("camera opened: ${VideoIDPhone.openedCameraId()} (0 back, 1 front)")
        println("upload server received: ${server.uploads.toList()}")
        println("dialog: ${VideoIDPhone.dialogMessage()}")
        VideoIDPhone.pressDialogButton(Dialog.BUTTON_POSITIVE)
        println("finishing: ${activity.isFinishing}, result code ${shadowOf(activity).resultCode}, extras ${shadowOf(activity).resultIntent?.extras}")
        server.stop()
    }
}
