/*
 * Answers a WebView file-chooser request by offering a content picker and, for image requests when
 * camera permission is granted, a camera capture into a temporary file. The request goes
 * chooseFile, dispatchMediaIntent (accept types and permission), showChooser, buildChooser, and
 * the activity result goes to a success or cancel handler that answers filePathCallback. photoFile
 * is the state shared between building the chooser and handling its result: buildChooser resets
 * it, and the handlers either report it or delete it.
 */
package prirotec.nativecore.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import prirotec.common.utils.Logger
import prirotec.common.utils.extensions.requestPermissions
import prirotec.common.utils.extensions.startActivityForResult
import prirotec.nativecore.R
import prirotec.webview.activity
import java.io.File
import java.io.IOException

class MediaAccess(private val webView: WebView) {
	private var photoFile: File? = null

	fun chooseFile(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) {
		dispatchMediaIntent(filePathCallback, fileChooserParams)
	}

	private fun dispatchMediaIntent(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) {
		val acceptTypes = fileChooserParams.acceptTypes
		val docIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
			// acceptTypes must hold at least one entry; an input without accept gives one empty
			// entry, which any type answers.
			type = acceptTypes[0].ifEmpty { "*/*" }
			if (acceptTypes.size > 1) {
				type = "*/*"
				putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
			}
		}
		if (acceptTypes.any { it.contains("image/") }) {
			webView.activity?.requestPermissions(
					arrayOf(Manifest.permission.CAMERA), R.string.request_camera_permission_rationale
			) { permissions ->
				val isCameraPermissionGranted = permissions[0].result == PackageManager.PERMISSION_GRANTED
				showChooser(filePathCallback, docIntent, isCameraPermissionGranted, fileChooserParams.title)
			}
		} else {
			showChooser(filePathCallback, docIntent, false, fileChooserParams.title)
		}
	}

	private fun showChooser(filePathCallback: ValueCallback<Array<Uri>>, pickIntent: Intent, allowCamera: Boolean, title: CharSequence?) {
		val intent = buildChooser(pickIntent, allowCamera, title)

		webView.activity?.startActivityForResult(intent) { result ->
			when (result.code) {
				Activity.RESULT_OK -> mediaSelectSuccess(result.intent, filePathCallback)
				else -> mediaSelectCanceled(filePathCallback)
			}
		}
	}

	private fun mediaSelectSuccess(resultIntent: Intent?, filePathCallback: ValueCallback<Array<Uri>>) {
		val imageUri = resultIntent?.data

		// A data URI means the picker returned a file, so the unused camera file, if any, is
		// removed.
		if (imageUri != null) {
			//Selected file from gallery
			photoFile?.delete()
			filePathCallback.onReceiveValue(arrayOf(imageUri))
		} else {
			//Selected photo from camera
			// With no camera file from this chooser, nothing was picked.
			val data = photoFile?.let { Uri.fromFile(it) }
			filePathCallback.onReceiveValue(data?.let { arrayOf(it) })
		}
	}

	private fun mediaSelectCanceled(filePathCallback: ValueCallback<Array<Uri>>) {
		filePathCallback.onReceiveValue(null)
		// The empty camera file from a cancelled capture is removed after the page is answered.
		photoFile?.delete()
	}

	private fun buildChooser(pickIntent: Intent, allowCamera: Boolean, title: CharSequence? = null): Intent {
		val chooserTitle = title ?: webView.context.resources.getString(R.string.upload_media_msg)
		val result = Intent.createChooser(pickIntent, chooserTitle)

		var cameraIntent : Intent? = null
		// Cleared on every build, so a file left over from an earlier chooser is never reported
		// for this one.
		photoFile = null

		if (allowCamera) {
			cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			result.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
		}

		if (cameraIntent != null && webView.activity?.packageManager?.let { result.resolveActivity(it) } != null) {
			// Create the File where the photo should go
			try {
				photoFile = createCameraImageFile()

				// The FileProvider authority used here is the app's package name.
				cameraIntent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(
							webView.context,
							webView.context.packageName,
							photoFile!!
						)
				)
			} catch (ex: IOException) {
				// Error occurred while creating the File
				Logger.e("Error creating temporary image file. $ex")
				// Continue only if the File was successfully created
				result.removeExtra(Intent.EXTRA_INITIAL_INTENTS)
			}
		}

		return result
	}

	/**
	 * Gives each capture its own cache file, named like JPEG_<millis>_<random>.jpg; createTempFile
	 * adds the random part and throws IOException when the file can't be created, which
	 * buildChooser catches.
	 */
	private fun createCameraImageFile(): File {
		val timeStamp = System.currentTimeMillis()
		val imageFileName = "JPEG_" + timeStamp + "_"
		val storageDir: File = webView.activity!!.cacheDir
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",  /* suffix */
				storageDir /* directory */
		)
	}
}
