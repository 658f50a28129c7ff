/*
 * Plays a looping raw video resource onto the inherited texture surface and sizes the transform to
 * the video's dimensions. play may be called before the surface exists; in that case it sets
 * playRequested, and onSurfaceTextureAvailable marks the view ready and replays the call. Each
 * view owns one MediaPlayer, which is released when the view leaves the window.
 */
package com.mivenex.id.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.graphics.SurfaceTexture

open class AspectAwareVideoView : AspectAwareTextureView {


    constructor(context: Context) : super(context) {
        setupListener()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupListener()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupListener()
    }

    private fun setupListener() {
        surfaceTextureListener = this
    }

    private var mediaPlayer: MediaPlayer = MediaPlayer()

    fun setDataSource(res: Int) {
        resource = res
    }

    private var resource: Int = 0

    /**
     * Starts when the surface is ready. Otherwise it just records the request, which the surface
     * replays once it is available.
     */
    fun play() {
        if (isReady) {
            startPlaying()
        } else {
            playRequested = true
        }
    }

    fun stop() {
        mediaPlayer.stop()
    }

    private var isPlaying: Boolean = false
    /**
     * Sets the data source and the surface before prepare, since prepare needs both, and prepare
     * blocks until the player is ready. The aspect ratio is applied after start so that videoWidth
     * and videoHeight hold the real size. Any failure is printed and swallowed.
     */
    private fun startPlaying() {
        try {
            resources.openRawResourceFd(resource).use { resFile ->
                mediaPlayer.setDataSource(resFile.fileDescriptor, resFile.startOffset, resFile.length)
            }
            mediaPlayer.setSurface(Surface(surfaceTexture))
            mediaPlayer.prepare()
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
            mediaPlayer.isLooping = true
            mediaPlayer.start()
            setAspectRatio(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isPlaying = true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        setAspectRatio(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A fragment's view is not attached again; a new view comes with a new player.
        mediaPlayer.release()
    }

    private var isReady = false
    private var playRequested = false
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // Before playback the player reports a 0x0 video, so this call leaves the transform
        // unchanged. Because super is not called, the surface's own size is never used here.
        setAspectRatio(mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        try {
            // isReady must be set before play() runs; otherwise play would only record the request
            // again.
            isReady = true
            if (playRequested) {
                play()
            }
        } catch (e: Exception) {
            Log.e(this::class.toString(), e.toString())
        }
    }
}
