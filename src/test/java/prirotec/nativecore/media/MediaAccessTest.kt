/*
 * Checks how the launch activity answers a page's file input: which chooser it starts, when it
 * asks for the camera and what it hands to the page's callback. tapInput calls the WebView's
 * chrome client with fixed chooser parameters. choose does the same, grants the camera when a
 * permission request comes first, and returns the chooser intent. photoFile takes the camera
 * intent out of the chooser and checks the file it writes to. Each result the app delivers is
 * appended to picked, and each check removes the last one.
 */
package prirotec.nativecore.media

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import prirotec.app.LaunchActivity
import prirotec.nativecore.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaAccessTest {
    private val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    private val web = activity.findViewById<WebView>(R.id.webview)
    /**
     * Results of the tapped inputs, in order; a null entry means the page got no file.
     */
    private val picked = mutableListOf<Array<Uri>?>()

    init { // the device's system chooser, which every Android device has
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), ResolveInfo().apply {
            isDefault = true
            activityInfo = ActivityInfo().apply { packageName = "android"; name = "com.android.internal.app.ChooserActivity" }
        })
    }

    /** The page's `<input type=file accept=...>` is tapped; what it picks goes to [callback]. */
    private fun tapInput(types: Array<String>, callback: (Array<Uri>?) -> Unit) {
        // Open mode with capture off; between inputs only the accept types change.
        shadowOf(web).webChromeClient.onShowFileChooser(web, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = types
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
    }

    /** The page's `<input type=file accept=...>` is tapped (camera allowed if asked); returns the chooser the app starts. */
    private fun choose(vararg types: String): Intent {
        tapInput(arrayOf(*types)) { picked.add(it) }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // A permission request is recorded as a start with ACTION_REQUEST_PERMISSIONS; once it is
        // answered, the chooser is the next started activity.
        if (started.action != PackageManager.ACTION_REQUEST_PERMISSIONS) return started
        allowCamera(started)
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** The user allows the camera in the system's permission dialog that [request] opened. */
    private fun allowCamera(request: Intent) {
        // Exactly the camera is asked for.
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), names)
        // Granting in the shadow first makes later permission checks pass; the result is then
        // delivered as the system dialog would deliver it.
        shadowOf(activity).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
    }

    private fun photoFile(chooser: Intent): File {
        @Suppress("DEPRECATION")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is written through a content URI of the app's own authority.
        assertEquals("content" to activity.packageName, output.scheme to output.authority)
        // The URI's last segment names a file directly in the cache directory, e.g. JPEG_ followed
        // by digits, an underscore, optional digits and .jpg, which already exists before the
        // camera runs.
        val file = File(activity.cacheDir, output.lastPathSegment!!)
        assertTrue(file.name.matches(Regex("JPEG_\\d+_\\d*\\.jpg")) && file.exists())
        return file
    }

    @Test
    fun fileChooserWithCamera() {
        // An image input offers the camera; a picked gallery item comes back as the result's data.
        var chooser = choose("image/*")
        photoFile(chooser)
        val doc = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(doc))
        assertArrayEquals(arrayOf(doc), picked.removeLast())

        // RESULT_OK without data means the camera took the photo, so the page gets the file's URI.
        chooser = choose("image/*")
        var photo = photoFile(chooser)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(Uri.fromFile(photo)), picked.removeLast())

        // Cancelling gives the page null and deletes the unused photo file.
        chooser = choose("image/*")
        photo = photoFile(chooser)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertNull(picked.removeLast())
        assertFalse(photo.exists())

        // With the camera already granted, a non-image input makes no new permission request,
        // offers no camera and passes both types as EXTRA_MIME_TYPES.
        val asked = shadowOf(activity).lastRequestedPermission
        chooser = choose("application/pdf", "text/plain")
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        @Suppress("DEPRECATION")
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)

        // An input without accept gives one empty type: any file may be picked.
        chooser = choose("")
        @Suppress("DEPRECATION")
        assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)

        // The camera was denied once, so each input first explains why it is needed; the first
        // explanation is answered after a second input asked.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // Separate lists, so the two inputs' callbacks can be told apart.
        val (first, second) = mutableListOf<Array<Uri>?>() to mutableListOf<Array<Uri>?>()
        // This input gets the rationale dialog instead of a permission request.
        tapInput(arrayOf("image/*")) { first.add(it) }
        val rationale = ShadowAlertDialog.getLatestAlertDialog()
        // A second input is tapped while the first is still waiting on the rationale.
        tapInput(arrayOf("image/*")) { second.add(it) }
        // Accepting the rationale leads to one camera request; the chooser that follows is then
        // cancelled.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        allowCamera(shadowOf(activity).nextStartedActivityForResult.intent)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Only the first input's callback runs, once, with null; the second input's callback is
        // never called.
        assertEquals(listOf(null), first)
        assertEquals(emptyList<Array<Uri>?>(), second)
    }
}
