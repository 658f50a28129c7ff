package com.mivenex.id

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.os.bundleOf
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.mivenex.id.utils.AspectAwareVideoView
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class RationaleFragment : Fragment() {
    private var parsedArgs: Bundle? = null


    // Key for saving and restoring the parsed arguments
    private val parsedArgsKey = "parsedArgs"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Report cancellation unless a later step sets another result.
        requireActivity().run {
            // This is the default result: backing out reports RESULT_CANCELED with status
            // "canceled". The error and reject paths overwrite it with their own status.
            setResult(Activity.RESULT_CANCELED, Intent().putExtra("status", "canceled"))
        }

        // Reuse the saved parsed arguments when restoring; otherwise parse them from the arguments.
        parsedArgs = savedInstanceState?.getBundle(parsedArgsKey)
        // parseArgs removes keys from the arguments bundle, so it only works once on it. A
        // restored fragment must take its values from parsedArgsKey instead.
        if (parsedArgs == null) parseArgs()
    }

    // Video playback
    private lateinit var playbackView: AspectAwareVideoView



    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Playback setup
        val instructionsView = inflater.inflate(R.layout.fragment_rationale, container, false)
        playbackView = instructionsView.findViewById(R.id.exampleVideoView)
        playbackView.setDataSource(R.raw.example_video)

        playbackView.play()

        return instructionsView
    }

    // Keeps the parsed arguments across fragment recreation.
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(parsedArgsKey, parsedArgs)
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds the navigation arguments: the decoded upload url and the integer media
     * properties as separate entries, with the remaining arguments nested as "uploadFields".
     * Finishes the activity with an error result if the arguments are invalid.
     */
    private fun parseArgs() {
        try {
            // Original set of parameters
            val uploadFields = requireArguments()

            // Extract the upload url as a separate, URL-decoded parameter.
            val uploadUrlKey = "uploadUrl"
            val uploadUrl = uploadFields.getString(uploadUrlKey)
            if (uploadUrl.isNullOrEmpty()) throw IllegalArgumentException("Required argument \"$uploadUrlKey\" is missing.")
            // Decodes percent escapes and turns '+' into a space, e.g. "a%2Fb+c" becomes "a/b c".
            // A malformed escape throws IllegalArgumentException, which is caught below.
            val decodedUrl = URLDecoder.decode(uploadUrl, "UTF-8")
            uploadFields.remove(uploadUrlKey)

            val extractedParams = bundleOf(uploadUrlKey to decodedUrl)

            // Extract the other parameters that are needed.
            val intKeys = setOf(
                "width",
                "height",
                "bitRate",
                "duration"
            )
            // A non-numeric value throws NumberFormatException, a subclass of
            // IllegalArgumentException, so the activity finishes with an error. An absent key is
            // skipped.
            intKeys.forEach { key -> parseIntArg(key, uploadFields, extractedParams) }

            // Build fragment params.
            parsedArgs = extractedParams.apply {
                // uploadFields is the arguments bundle itself, not a copy, with uploadUrl and the
                // parsed int keys already removed.
                putBundle("uploadFields", uploadFields)
            }
        } catch (e: IllegalStateException) {
            finishWithError(e)
        } catch (e: IllegalArgumentException) {
            finishWithError(e)
        } catch (e: UnsupportedEncodingException) {
            finishWithError(e)
        }
    }

    /** Parses a specified bundle parameter as an int and
     *  puts/removes it from the specified target/originator.
     */
    private fun parseIntArg(key: String, oldArgs: Bundle, newArgs: Bundle) {
        // Only String values are parsed. getString yields null for a missing key or a value of
        // another type, and then neither bundle changes.
        oldArgs.getString(key)?.toInt()?.let { value ->
            newArgs.putInt(key, value)
            oldArgs.remove(key)
        }
    }

    private fun finishWithError(e: Exception) {
        val result = Intent().putExtras(bundleOf(
            "status" to "error",
            "message" to "${e::class.java.simpleName}: ${e.localizedMessage}"
        ))

        requireActivity().apply {
            // The error is still reported as RESULT_CANCELED. The caller tells the cases apart
            // through the "status" extra.
            setResult(Activity.RESULT_CANCELED, result)
            finish()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set click handling behavior for the record button.
        view.findViewById<Button>(R.id.rationaleRecordButton).setOnClickListener {
            val isGranted = ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            when {
                isGranted -> { navigate(R.id.action_rationaleFragment_to_camera2Fragment) }
                else -> { requestPermission() }
            }
        }
        // Run introductory animation if not already run for this fragment instance.
        if (!introPlayed) {
            // Animate everything in the instructions root view group
            val instructionsRoot = view.findViewById<ViewGroup>(R.id.instructionsRoot)
            val subViewCount = instructionsRoot.childCount
            // Example with 4 rows: each text fades over 500 ms, starting at 0, 125, 250 and 375
            // ms. The images start at 500 ms and scale in over 250 ms.
            val durationMs = 2000L / subViewCount
            for ((index, element) in instructionsRoot.iterator().withIndex()) {
                // Every child of instructionsRoot must be a ViewGroup with the image at index 0
                // and the text at index 1.
                val container = element as ViewGroup
                val textView = container.getChildAt(1)
                // Initially invisible
                textView.alpha = 0f
                textView.translationX = 100f

                textView.animate()
                        .alpha(1f)
                        .translationX(0f)
                        .setDuration(durationMs)
                        .setStartDelay(index * (durationMs / 4))

                // Scale the image in after all the texts have started.
                val imageView = container.getChildAt(0)
                // The layout's scale is captured so the image grows back to its declared size
                // rather than to 1.
                val x = imageView.scaleX
                val y = imageView.scaleY

                imageView.scaleX = 0f
                imageView.scaleY = 0f
                imageView.animate().scaleX(x).scaleY(y)
                        .setDuration(durationMs / 2)
                        .setStartDelay((subViewCount + index) * (durationMs / 4))
            }
            // This is set on the instance, so a view recreated for the same fragment, e.g. on back
            // navigation, skips the animation.
            introPlayed = true
        }
    }


    private var introPlayed = false

    private val permissionRequestCode = 1
    /**
     * Requests the camera permission, showing the rationale first if needed.
     */
    private fun requestPermission() {
        // Alert the user if a rationale should be shown before requesting permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.CAMERA
                )
        ) {
            // The dialog is not cancelable, so the user must press OK, and pressing OK always
            // issues the request.
            AlertDialog.Builder(context)
                    .setMessage(R.string.permission_rationale_text)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
                    }
                    .setCancelable(false)
                    .show()

            // Otherwise request permission directly
        } else {
            // This request code is the one onRequestPermissionsResult matches.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
        }
    }


    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == permissionRequestCode) {
            // The request was interrupted and no result was delivered.
            if (grantResults.isEmpty()) return
            when {
                // If camera permission was granted, take user to camera
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                    navigate(R.id.action_rationaleFragment_to_camera2Fragment)
                }
                // Permission denied permanently, explain how to enable it in Settings.
                !ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.CAMERA
                ) -> {
                    AlertDialog.Builder(requireContext())
                            .setMessage(R.string.permission_rationale_text)
                            .setPositiveButton(R.string.go_to_settings) { _, _ ->
                                Intent(ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    // NEW_TASK opens the settings screen in its own task.
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    data = Uri.fromParts("package", requireContext().packageName, null)
                                    startActivity(this)
                                }
                            }
                            .setNegativeButton(R.string.dont_allow) { _, _ ->
                                val result = Intent().putExtras(bundleOf(
                                        "status" to "reject",
                                        "message" to getString(R.string.permission_rejected_message)
                                ))

                                requireActivity().apply {
                                    setResult(Activity.RESULT_CANCELED, result)
                                    finish()
                                }
                            }
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    private fun navigate(navigationActionId: Int) {
        // parsedArgs is null when parsing failed. The activity is finishing in that case.
        findNavController().navigate(navigationActionId, parsedArgs)
    }
}
