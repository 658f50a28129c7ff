/*
 * Records a video clip with Camera2 and MediaRecorder, using the first front-facing camera if
 * there is one, and passes the file path plus upload arguments to a playback screen. onResume
 * starts a background thread and opens the camera once the texture view is available. When the
 * device opens, the recorder is prepared and one capture session feeds both the preview texture
 * and the recorder surface. The preview fades in only after that session is configured and the
 * enter transition has ended. A one-permit semaphore keeps opening and closing the camera from
 * overlapping, and setup failures finish the host activity with RESULT_CANCELED plus status and
 * message extras.
 */
package com.mivenex.id

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.mivenex.id.utils.AspectAwareTextureView
import com.mivenex.id.utils.CountDownTextView
import com.mivenex.id.utils.InstructionsFragment
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class Camera2Fragment : Fragment(), SurfaceTextureListener {

    /**
     * Read from the fragment's arguments in onCreate, so every later method may assume it is set.
     */
    private lateinit var args: Camera2FragmentArgs
    private lateinit var cameraManager: CameraManager
    /**
     * Resolved on first use, which happens inside initCamera's try block. If the camera list is
     * empty, cameraIdList[0] throws and the exception reaches onCameraSetupError.
     */
    private val cameraId: String by lazy {
        // Get list of cameras
        val cameras = cameraManager.cameraIdList

        // Iterate over the list of cameras and return the first front-facing camera
        cameras.forEach { id ->
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) return@lazy id
        }

        // If no front-facing camera is found, use the first camera
        cameraManager.cameraIdList[0]
    }

    /**
     * A TEMPLATE_RECORD request targeting the preview surface and the recorder surface. It is
     * rebuilt for each capture session.
     */
    private var previewBuilder : CaptureRequest.Builder? = null
    private var cameraDevice: CameraDevice? = null
    private var previewSession: CameraCaptureSession? = null
    /**
     * Created in initCamera and prepared in setUpMediaRecorder. It must be released and nulled
     * before closeCamera whenever it was prepared but never started, or has already been stopped.
     */
    private var mediaRecorder: MediaRecorder? = null

    private lateinit var previewView: AspectAwareTextureView
    private lateinit var recordButtonLayout: View
    private lateinit var recordToggleButton : ImageButton
    private lateinit var countDownTextView: CountDownTextView
    private lateinit var videoSize: Size
    private lateinit var loadingIndicator: View
    private lateinit var nextButton: Button
    private lateinit var instructionsFragment: InstructionsFragment

    /**
     * The single permit is held from the openCamera call until deviceStateCallback reports a
     * result, and for the whole of closeCamera.
     */
    private val cameraLock = Semaphore(1)

    private var isRecording = false
    /**
     * The temporary output file. onPause deletes it unless navigateToPlayback has already nulled
     * it after passing its path on.
     */
    private var currentFile: File? = null
    /**
     * A default that initCamera replaces with getVideoSize's result before any capture session is
     * built.
     */
    private var previewSize = Size(1280, 720)

    /**
     * Delivers capture-session callbacks and repeating preview requests. It lives only between
     * onResume and onPause or navigateToPlayback.
     */
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    // Visibility of the preview
    private var isPreviewReady = false
    /**
     * Both flags are reset for each new view. tryShowPreview fades the preview in only once both
     * are true, whichever becomes true last.
     */
    private var isTransitionComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        args = Camera2FragmentArgs.fromBundle(requireArguments())
        cameraManager = activity?.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    }

    @SuppressLint("MissingPermission")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_record, container, false)
        previewView = view.findViewById(R.id.textureView)
        // The view starts fully transparent so no frames show until tryShowPreview fades it in.
        previewView.alpha = 0f
        isTransitionComplete = false
        isPreviewReady = false

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingIndicator = view.findViewById(R.id.cameraProgressBar)
        recordButtonLayout = view.findViewById(R.id.recordButtonLayout)
        recordButtonLayout.visibility = View.INVISIBLE
        instructionsFragment = childFragmentManager.findFragmentById(R.id.instructionsFragment) as InstructionsFragment

        nextButton = view.findViewById(R.id.nextButton)
        nextButton.visibility = View.INVISIBLE
        // Advances the instructions and swaps this button for the record controls. tryShowPreview
        // relies on that swap to decide whether to reveal this button.
        nextButton.setOnClickListener {
            instructionsFragment.next()
            nextButton.visibility = View.INVISIBLE
            recordButtonLayout.visibility = View.VISIBLE
        }

        recordToggleButton = view.findViewById(R.id.recordToggleButton)
        recordToggleButton.setImageResource(R.drawable.record_icon_not_recording)
        recordToggleButton.setOnClickListener {
            // Starting moves the instructions forward. Stopping also navigates away;
            // navigateToPlayback's own stopRecording call then returns early because isRecording
            // is already false.
            if (!isRecording) {
                startRecording()
                instructionsFragment.next()
            } else {
                stopRecording()
                navigateToPlayback()
            }
        }

        countDownTextView = view.findViewById(R.id.countDownTextView)
        // The recorder's setMaxDuration takes milliseconds, so args.duration is treated as
        // seconds; for example, 10 becomes a 10000 ms timer.
        countDownTextView.setTimer(args.duration * 1000)
    }

    override fun onResume() {
        super.onResume()

        startBackgroundThread()
        loadingIndicator.visibility = View.VISIBLE
        // If the texture is not ready yet, onSurfaceTextureAvailable starts the camera later
        // instead.
        if (previewView.isAvailable) initCamera()
        else previewView.surfaceTextureListener = this
    }

    override fun onPause() {

        // A recording cut short by pausing is stopped, the instructions step back, and the file is
        // deleted below along with currentFile.
        if (isRecording) {
            stopRecording()
            instructionsFragment.back()
        }
        else {
            // Released and nulled first so closeCamera does not call stop() on a recorder that
            // never started, which would throw.
            mediaRecorder?.release()
            mediaRecorder = null
            closeCamera()
        }

        stopBackgroundThread()
        currentFile?.delete()
        super.onPause()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {

        when {
            // With an enter animation, the transition counts as complete only when the animation
            // ends. Without one, it counts as complete at once. Exit transitions leave the flag
            // alone.
            enter && nextAnim > 0 -> {
                return AnimationUtils.loadAnimation(activity, nextAnim).apply {
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            onEnterTransitionComplete()
                        }

                        override fun onAnimationStart(animation: Animation?) {

                        }

                    })
                }
            }

            enter && nextAnim <= 0 -> {
                onEnterTransitionComplete()
            }

            else -> {

            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    private fun onEnterTransitionComplete() {
        isTransitionComplete = true
        tryShowPreview()
    }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("videoID").also{ it.start()}
        // The thread is started first so that its looper exists when the Handler is built.
        backgroundHandler = Handler(backgroundThread?.looper!!)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets already-queued messages run, and join waits for the thread to end. If
        // the join is interrupted, both fields keep their old values.
        backgroundThread?.let {
            it.quitSafely()
            try {
                it.join()
                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    private fun navigateToPlayback() {
        stopRecording()
        // This runs before navigating so no background callbacks arrive after the fragment leaves.
        stopBackgroundThread()

        Camera2FragmentDirections.actionCamera2FragmentToPlaybackFragment2(
            currentFile.toString(),
            args.uploadUrl,
            args.uploadFields).also {
            findNavController().navigate(it)
        }

        // Clearing the reference keeps onPause from deleting the file the playback screen now
        // uses.
        currentFile = null
    }

    @Throws(IOException::class)
    protected fun setUpMediaRecorder(){

        // Nothing to set up while detached from an activity
        if (activity == null)  {
            return
        }

        // Create a tempFile where to store the video
        currentFile = getVideoFile()

        // MediaRecorder requires this order: the source first, then the output format, then the
        // file, encoder settings and prepare. The recorder surface used by createCaptureSession is
        // only valid after prepare.
        mediaRecorder?.apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(currentFile!!.absolutePath)

            // The default bit rate is four bits per pixel per second; for example, 1280x720 gives
            // 3,686,400.
            val bitRate = if (args.bitRate > 0) args.bitRate else bitRateForResolution(videoSize.width, videoSize.height)
            setVideoEncodingBitRate(bitRate)
            setVideoFrameRate(30)
            setVideoSize(videoSize.width, videoSize.height)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setOrientationHint(270)
            // When this limit is hit, the info listener below stops the recording and moves on to
            // playback, just as a manual stop would.
            setMaxDuration(args.duration * 1000)

            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED -> handleMaxDurationReached()
                }
            }

            prepare()
        }
    }

    private fun getVideoFile() = requireContext().run{
        try {
            // The millisecond timestamp serves as the file name prefix. If creating the file
            // fails, the fallback only builds a path with the same stem and does not create the
            // file.
            File.createTempFile(Date().time.toString(), ".mp4", this.cacheDir)
        } catch (e: IOException) {
            // Failing to create the file
            File(this.cacheDir, Date().time.toString() + ".mp4")
        }
    }

    private fun initCamera() {

        // Skip when the activity is already finishing
        if (requireActivity().isFinishing) return

        // Records whether the permit was taken, so the catch blocks return it only if openCamera
        // never got far enough for a callback to release it.
        var isLocked = false
        try {
            // This permit is released by deviceStateCallback, not here, unless the open fails
            // before it is asked for. That keeps closeCamera from running while the open is still
            // pending.
            if(!cameraLock.tryAcquire(CAMERA_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Could not obtain camera lock")
            }
            isLocked = true

            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
            previewSize = getVideoSize(cameraCharacteristics)
            videoSize = previewSize
            // The view is given the sensor orientation plus 90; for example, a sensor reporting
            // 270 yields 360.
            previewView.setOutputOrientation(cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!! + 90)

            mediaRecorder = MediaRecorder()

            // A null handler makes the device callbacks run on the calling thread's looper, which
            // is the main thread here.
            cameraManager.openCamera(cameraId, deviceStateCallback, null)

        } catch (e: SecurityException) {
            if (isLocked) cameraLock.release()
            e.printStackTrace()
        } catch (e: Exception) {
            if (isLocked) cameraLock.release()
            onCameraSetupError(e)
        }
    }

    private fun getVideoSize(characteristics: CameraCharacteristics?): Size {
        // The requested dimensions are swapped to match the rotated recording
        val desiredHeight= args.width
        val desiredWidth= args.height

        // Sizes are ordered from largest to smallest area, and the first one within both bounds
        // wins. For example, with desired 1280x720 and offers of 1920x1080, 1280x720 and 640x480,
        // the result is 1280x720. If nothing fits, the desired size itself is returned.
        val sizes = characteristics?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(MediaRecorder::class.java)

        sizes?.sortedBy { it.height * it.width }?.reversed()?.run {
            val filteredSizes  = this.filter { it.width <= desiredWidth && it.height <= desiredHeight }
            if (filteredSizes.isNotEmpty()) return filteredSizes.first()
        }

        return Size(desiredWidth, desiredHeight)
    }

    private val deviceStateCallback = object : CameraDevice.StateCallback() {
        // Starts the preview before releasing the permit, so closeCamera cannot tear the device
        // down while the session is being set up.
        override fun onOpened(camera: CameraDevice) {
            cameraDevice = camera
            startPreview()
            cameraLock.release()
        }

        override fun onDisconnected(camera: CameraDevice) {
            // Once opened, onOpened has already released the permit.
            if (cameraDevice == null) cameraLock.release()
            camera.close()
            cameraDevice = null
        }

        // Besides closing the device, this ends the host activity with a cancelled result carrying
        // a fixed error message.
        override fun onError(camera: CameraDevice, error: Int) {
            if (cameraDevice == null) cameraLock.release()
            camera.close()
            cameraDevice = null


            val returnIntent = Intent().putExtras(bundleOf(
                "status" to "error",
                "message" to "Device camera error"
            ))

            requireActivity().setResult(Activity.RESULT_CANCELED, returnIntent)
            requireActivity().finish()

        }
    }

    private fun closeCamera() {
        try {
            // This blocks without a timeout until any pending open has released the permit.
            // Session, device and recorder are closed in that order, and the permit is returned in
            // finally.
            cameraLock.acquire()
            previewSession?.close()
            previewSession = null
            cameraDevice?.close()
            cameraDevice = null
            mediaRecorder?.stop()
            mediaRecorder?.release()
            mediaRecorder = null
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            throw RuntimeException("Interrupted while trying to lock camera closing.")
        } finally {
            cameraLock.release()
        }

    }

    /**
     * Passes only if the permit can be taken within CAMERA_ACQUIRE_TIMEOUT; it is released again
     * at once. This confirms that closeCamera left the lock free.
     */
    private fun checkCameraLock() {
        if(!cameraLock.tryAcquire(CAMERA_ACQUIRE_TIMEOUT, TimeUnit.MILLISECONDS)) {
            throw RuntimeException("Could not obtain camera lock")
        }
        cameraLock.release()
    }

    private fun startRecording() {

        try {
            // The recorder must already be prepared by startPreview. Calling this in any other
            // state throws IllegalStateException, which ends the activity through
            // onCameraSetupError.
            mediaRecorder!!.start()
            isRecording = true
            countDownTextView.start()
            recordToggleButton.setImageResource(R.drawable.record_icon_recording)
        } catch (e: IllegalStateException) {
            onCameraSetupError(e)
        }
    }

    /**
     * Safe to call more than once: after the first call, isRecording is false. The camera is
     * closed here, so recording again needs a new initCamera.
     */
    private fun stopRecording() {
        if (!isRecording) return

        // Released and nulled before closeCamera so stop() is not called a second time.
        mediaRecorder?.stop()
        mediaRecorder?.release()
        mediaRecorder = null
        isRecording = false
        closeCamera()
        checkCameraLock()
        countDownTextView.reset()
        recordToggleButton.setImageResource(R.drawable.record_icon_not_recording)
    }

    private fun updatePreview() {
        isPreviewReady = true
        // Called on the camera's background thread; the preview's views change on the UI thread.
        activity?.runOnUiThread { tryShowPreview() }

        try {
            // A repeating request keeps frames flowing to both the preview and the recorder
            // surfaces until the session closes.
            previewBuilder?.apply {
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                val thread = HandlerThread("CameraPreview").apply {
                    start()
                }
                previewSession?.setRepeatingRequest(build(), null, backgroundHandler)
            }
        } catch (e : Exception) {
            onCameraSetupError(e)
        }
    }

    private fun tryShowPreview() {
        if (isPreviewReady && isTransitionComplete) {
            previewView.alpha = 0f
            previewView.animate()
                .setInterpolator(LinearInterpolator())
                .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
                .alpha(1f)
                .setStartDelay(0)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // On the first reveal, the record controls are still hidden, so the next
                        // button appears. If they are already visible, the next button stays
                        // hidden.
                        val nextButtonVisibility = if (recordButtonLayout.visibility == View.INVISIBLE) View.VISIBLE else View.INVISIBLE

                        activity?.runOnUiThread {
                            loadingIndicator.visibility = View.GONE
                            nextButton.visibility = nextButtonVisibility
                        }
                    }
                })
                .start()
        }
    }

    private fun startPreview() {
        // Either condition can be missing when the device opens; in that case nothing is set up
        // and the permit is still released by onOpened.
        if (cameraDevice == null || !previewView.isAvailable) return

        try {
            setUpMediaRecorder()
            createCaptureSession()
        } catch (e: Exception) {
            onCameraSetupError(e)
        }
    }

    @Throws(CameraAccessException::class)
    private fun createCaptureSession() {
        val outputSurfaces = ArrayList<Surface>()
        // The caller has already checked previewView.isAvailable, so the texture is expected to be
        // non-null here.
        val surfaceTexture = previewView.surfaceTexture!!
        try {
            // Makes the preview buffers match the chosen video size rather than the view's own
            // dimensions.
            surfaceTexture.setDefaultBufferSize(previewSize.width, previewSize.height)
            previewBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)

            previewBuilder?.let {
                Surface(surfaceTexture).apply {
                    outputSurfaces.add(this)
                    it.addTarget(this)
                }

                // The recorder surface joins both the session outputs and the request targets, so
                // recorded frames come from the same stream as the preview.
                mediaRecorder?.surface?.let {
                    outputSurfaces.add(it)
                    previewBuilder!!.addTarget(it)
                }
            }

        } catch (e: Exception) {
            onCameraSetupError(e)
            return
        }

        cameraDevice?.createCaptureSession(
            outputSurfaces,
            sessionCallback,
            backgroundHandler
        )

    }

    private val sessionCallback = object : CameraCaptureSession.StateCallback() {
        // Runs on backgroundHandler's thread, which is why updatePreview sends the view update
        // back to the UI thread.
        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            this@Camera2Fragment.previewSession = cameraCaptureSession
            updatePreview()
        }

        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            Log.e(TAG, "Failed to configure camera")
        }
    }

    /**
     * Ends the host activity with RESULT_CANCELED and puts the exception's class name and message
     * in the returned extras.
     */
    private fun onCameraSetupError(e: Exception) {
        e.printStackTrace()

        val returnIntent = Intent().putExtras(bundleOf(
            "status" to "error",
            "message" to "${e.javaClass.simpleName}: ${e.localizedMessage}"
        ))

        requireActivity().setResult(Activity.RESULT_CANCELED, returnIntent)
        requireActivity().finish()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        previewView.setAspectRatio(videoSize.width, videoSize.height)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        initCamera()
        // A landscape size is passed with its sides swapped; for example, 1280x720 is given to the
        // view as 720x1280, so the ratio matches the rotated recording.
        if (videoSize.width > videoSize.height) previewView.setAspectRatio(videoSize.height, videoSize.width)
        else previewView.setAspectRatio(videoSize.width, videoSize.height)
    }

    /**
     * Triggered by the recorder's info listener when setMaxDuration's limit is reached.
     */
    private fun handleMaxDurationReached() {
        stopRecording()
        navigateToPlayback()
    }

    private fun bitRateForResolution(width: Int, height: Int): Int {
        return width * height * 4
    }

    companion object {
        const val TAG = "Camera2Fragment"
        /**
         * The wait in milliseconds for the camera permit in initCamera and checkCameraLock.
         */
        const val CAMERA_ACQUIRE_TIMEOUT = 2500L
    }
}
