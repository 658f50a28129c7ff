/*
 * Uploads a recorded video file and extra form fields, given as navigation arguments, as one
 * multipart POST, shows live progress and reports the outcome to the host activity both as a
 * result intent and as a dialog. An upload state is saved in the instance bundle and checked in
 * onViewCreated. A recreated fragment therefore either goes back to the camera screen, replays a
 * success, or starts the upload. performUpload builds the request and an OkHttp client whose
 * network interceptor counts bytes written. The callbacks run off the main thread, so every
 * dialog, progress update and setResult call is posted through runOnUiThread on the last attached
 * activity.
 */
package com.mivenex.id

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.mivenex.id.utils.CountingRequestBody
import com.mivenex.id.utils.ProgressBarAnimation
import java.io.File
import java.io.IOException
import java.net.SocketException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject

class UploadFragment : Fragment() {

    /**
     * Supplies filePath, the uploadUrl string and the uploadFields bundle. It is read lazily, so
     * it is first used in onCreate, once the arguments are attached.
     */
    private val args by navArgs<UploadFragmentArgs>()

    private lateinit var currentFile: File
    private lateinit var uploadUrl: HttpUrl
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarAnimation: ProgressBarAnimation
    /**
     * The activity and context are kept in fields so that network callbacks can still post to
     * them. Every use goes through ?., so nothing runs while they are unset.
     */
    private var lastAttachedActivity: Activity? = null
    private var lastAttachedContext: Context? = null
    /**
     * performUpload builds a new client on each call, so a retry replaces it, and onDetach acts on
     * whichever client is current.
     */
    private var client: OkHttpClient? = null
    /**
     * Holds only the error dialog, so that onDetach can dismiss it. The success dialog is not
     * stored.
     */
    private var alertDialog: AlertDialog? = null
    private var uploadState: UploadState = UploadState.NOT_STARTED
    private val uploadStateKey = "uploadState"

    /**
     * Maps server msgCode values to messages. Any code not listed, including null, falls back to
     * the generic text in getErrorStringRes.
     */
    @Suppress("SpellCheckingInspection")
    private val errorMap =
        mapOf(
            "ERROR_SAVE_FAILED" to R.string.upload_save_failed_error_text,
            "ERROR_INVALID_FILE_FORMAT" to R.string.upload_invalid_file_format_error_text,
            "ERROR_MAX_IDS" to R.string.upload_max_ids_error_text,
            "ERROR_INVALID_ACCOUNT" to R.string.upload_invalid_account_error_text
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_upload, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the state by enum name, for example "SUCCEEDED" to SUCCEEDED. With no bundle or
        // no key the state is NOT_STARTED. The name always comes from onSaveInstanceState, so
        // valueOf gets a known constant.
        uploadState = savedInstanceState?.getString(uploadStateKey)?.let { UploadState.valueOf(it) } ?: UploadState.NOT_STARTED
        currentFile = File(args.filePath)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These are captured before the state check, because the SUCCEEDED replay posts to the
        // activity.
        lastAttachedActivity = requireActivity()
        lastAttachedContext = requireContext()

        // State checks. Some of it should not be needed but fail-safe if needed.
        when (uploadState) {
            // A saved unfinished state means the earlier call belonged to a destroyed instance.
            // The file is deleted and the stack pops back to camera2Fragment, which stays on the
            // stack.
            UploadState.CANCELED, UploadState.FAILED, UploadState.IN_PROGRESS -> {
                currentFile.delete()
                findNavController().popBackStack(R.id.camera2Fragment, false)
                return
            }
            // Replays the result and the success dialog without uploading again.
            UploadState.SUCCEEDED -> {
                uploadSuccess()
                return
            }
            else -> {
                // Not started yet, so the upload can begin from here.
            }
        }

        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.uploadProgressBar)
        // The animation must exist before performUpload, because the progress listener calls it.
        progressBarAnimation = ProgressBarAnimation(progressBar)

        try {
            // toHttpUrl throws IllegalArgumentException for a string that is not a valid http or
            // https URL. That message becomes the error result, and the activity finishes without
            // a dialog.
            uploadUrl = args.uploadUrl.toHttpUrl()
        } catch (exception: IllegalArgumentException) {
            setErrorResult(exception.localizedMessage)
            lastAttachedActivity?.finish()
            return
        }

        performUpload()
    }

    override fun onDetach() {
        // Cancelling the running calls makes their onFailure fire. Setting CANCELED below lets
        // that callback log a cancel instead of showing an error dialog.
        client?.let { okHttpClient ->
            okHttpClient.dispatcher.runningCalls().forEach { call ->
                call.cancel()
            }
            okHttpClient.dispatcher.executorService.shutdown()
        }
        uploadState = UploadState.CANCELED
        alertDialog?.dismiss()
        super.onDetach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the enum name is saved. onCreate turns it back into the state.
        outState.putString(uploadStateKey, uploadState.name)
        super.onSaveInstanceState(outState)
    }

    private fun performUpload() {
        // Set before the request, so a save during the upload records IN_PROGRESS.
        uploadState = UploadState.IN_PROGRESS
        val multipartBodyBuilder =
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
        for (key in args.uploadFields.keySet()) {
            // Each key becomes a text part. For a value that is not a String, getString returns
            // null and the !! throws.
            multipartBodyBuilder.addFormDataPart(key, args.uploadFields.getString(key)!!)
        }
        // The file part is named videoData and carries the file name and type video/mp4. The file
        // is read when the body is written.
        multipartBodyBuilder.addFormDataPart(
            "videoData",
            currentFile.name,
            currentFile.asRequestBody("video/mp4".toMediaType())
        )
        val requestBody = multipartBodyBuilder.build()
        val request = Request.Builder().url(uploadUrl).post(requestBody).build()

        client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain ->
                val originalRequest = chain.request()
                originalRequest.body!!.writeTo(Buffer())
                if (originalRequest.body == null) {
                    chain.proceed(originalRequest)
                } else {
                    // The network interceptor runs on an OkHttp thread, so each progress update is
                    // posted to the UI thread.
                    val progressListener = object : CountingRequestBody.Listener {
                        override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                            lastAttachedActivity?.runOnUiThread {
                                // The float division avoids truncation to zero. For example,
                                // 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25.
                                val progress = (bytesWritten.toFloat() / contentLength * 100).toInt()
                                progressBarAnimation.setProgress(progress, 200)
                            }
                        }
                    }
                    val progressRequest = originalRequest.newBuilder()
                        .method(
                            originalRequest.method,
                            CountingRequestBody(originalRequest.body!!, progressListener)
                        )
                        .build()
                    chain.proceed(progressRequest)
                }
            }
            .build()

        // enqueue returns at once. onFailure and onResponse run later on OkHttp dispatcher
        // threads.
        client!!.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Only a SocketException during a cancel is treated as quiet. Every other
                    // IOException marks FAILED, sets the error result and offers a retry.
                    if (e is SocketException && uploadState == UploadState.CANCELED) {
                        Log.d("UploadFragment", "Upload Cancelled.")
                    } else {
                        uploadState = UploadState.FAILED
                        e.localizedMessage?.let {
                            Log.d("UploadFragment", "Upload error: ${e::class.simpleName} - $it")
                        }
                        setErrorResult("${e::class.simpleName} - ${e.localizedMessage}")
                        showErrorDialog(R.string.upload_network_error_text, canRetry = true)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // string() consumes the body, so the text is kept once for both logging and
                    // parsing.
                    val responseBodyString = response.body?.string()
                    Log.d(
                        "UploadFragment", "Response - Code: ${response.code}, " +
                                "Message: ${response.message}, Body: $responseBodyString"
                    )
                    if (response.isSuccessful) {
                        // An HTTP success is not enough on its own. Only a body whose msgCode is
                        // "SUCCESS" counts. An empty or non-JSON body gives an empty object, a
                        // null msgCode and the generic error.
                        val resultObject =
                            if (responseBodyString.isNullOrEmpty()) JSONObject()
                                else try { JSONObject(responseBodyString) } catch (e: JSONException) { JSONObject() }
                        val msgCode = if (resultObject.has("msgCode")) resultObject.getString("msgCode") else null
                        if (msgCode == "SUCCESS") {
                            uploadSuccess()
                        } else {
                            uploadError(msgCode, response.code, response.message, responseBodyString)
                        }
                    } else {
                        // A non-2xx status passes a null code, which gives the generic message
                        // with no retry.
                        uploadError(null, response.code, response.message, responseBodyString)
                    }
                }
            }
        )
    }

    private fun uploadSuccess() {
        uploadState = UploadState.SUCCEEDED
        lastAttachedActivity?.runOnUiThread {
            currentFile.delete()
            // The host reads RESULT_OK with status "submitted" once the activity finishes.
            lastAttachedActivity?.setResult(Activity.RESULT_OK, Intent().putExtra("status", "submitted"))
            showSuccessDialog()
        }
    }

    private fun showSuccessDialog() {
        lastAttachedContext?.let { lastContext ->
            val builder = AlertDialog.Builder(lastContext)
            builder.setTitle(R.string.upload_success_title)
            builder.setMessage(R.string.upload_success_text)
            // The OK button and any dismissal both finish the activity.
            builder.setPositiveButton(R.string.ok) { _, _ ->
                lastAttachedActivity?.finish()
            }
            // Just in case they click elsewhere to dismiss it. onDismiss() allows us to capture both.
            builder.setOnDismissListener {
                lastAttachedActivity?.finish()
            }
            builder.show()
        }
    }

    private fun uploadError(
        errorCode: String?,
        statusCode: Int,
        statusMessage: String?,
        responseBody: String?
    ) {
        uploadState = UploadState.FAILED
        val errorStringId = getErrorStringRes(errorCode)
        // For example, a 200 response whose body has msgCode ERROR_MAX_IDS yields "Upload error:
        // 200 - OK: {...}" as the result message and the max-IDs text in the dialog.
        setErrorResult("$statusCode - $statusMessage: $responseBody")
        // Server-reported errors cannot be retried. Only network failures offer Retry.
        showErrorDialog(errorStringId, canRetry = false)
    }

    private fun getErrorStringRes(errorCode: String?): Int {
        // Looking up a null key finds no entry, so the generic text is used.
        return errorMap[errorCode] ?: R.string.upload_generic_error_text
    }

    private fun setErrorResult(errorString: String?) {
        lastAttachedActivity?.runOnUiThread {
            val intent = Intent().putExtras(
                bundleOf(
                    "status" to "error",
                    "message" to "Upload error: $errorString"
                )
            )
            // Errors are reported as RESULT_CANCELED. The "status" extra of "error" tells them
            // apart from a plain cancel.
            lastAttachedActivity?.setResult(Activity.RESULT_CANCELED, intent)
        }
    }

    private fun showErrorDialog(@StringRes message: Int, canRetry: Boolean = false) {
        // Once the fragment is detached, no dialog is shown. The error result set just before
        // still stands.
        if (!isAdded) return
        lastAttachedActivity?.runOnUiThread {
            lastAttachedContext?.let { lastContext ->
                val builder = AlertDialog.Builder(lastContext)
                builder.setTitle(R.string.upload_error_title)
                builder.setMessage(message)
                if (canRetry) {
                    // Retry resets the bar and runs performUpload again, with a new client and
                    // request built from the same file and arguments.
                    builder.setPositiveButton(R.string.retry) { _, _ ->
                        progressBarAnimation.resetProgress()
                        performUpload()
                    }
                }
                builder.setNegativeButton(if (canRetry) R.string.cancel else R.string.ok) { _, _ ->
                    lastAttachedActivity?.finish()
                }
                // The dialog cannot be cancelled, so the user must choose Retry or close. It is
                // stored so that onDetach can dismiss it.
                builder.setCancelable(false)
                alertDialog = builder.show()
            }
        }
    }
}
