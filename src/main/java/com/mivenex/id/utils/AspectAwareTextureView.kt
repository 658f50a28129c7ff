/*
 * Keeps the content of a TextureView at a given aspect ratio, centred inside the view and rotated
 * by a set offset minus the display rotation. The view is its own surface texture listener, so
 * each time the surface appears or resizes, setAspectRatio recomputes the transform from the
 * view's current size and requests a layout. setOutputOrientation only stores the offset, and it
 * takes effect at the next setAspectRatio call.
 */
package com.mivenex.id.utils

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import com.mivenex.id.SurfaceTextureListener

open class AspectAwareTextureView : TextureView , SurfaceTextureListener {

    constructor(context: Context) : super(context) {
        surfaceTextureListener = this
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        surfaceTextureListener = this
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        surfaceTextureListener = this
    }

    private val shadowPaint = Paint(0).apply {
        color = Color.TRANSPARENT
        maskFilter = BlurMaskFilter(1f, BlurMaskFilter.Blur.NORMAL)
    }

    private var ratioWidth = 0
    private var ratioHeight = 0
    fun setOutputOrientation(degrees: Int) {
        orientationOffset = degrees
    }
    private var orientationOffset = 0

    fun setAspectRatio(newWidth: Int, newHeight: Int) {
        ratioWidth = newWidth
        ratioHeight = newHeight
        configureTransform(newWidth, newHeight)
        requestLayout()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        super.onSurfaceTextureSizeChanged(surface, width, height)
        setAspectRatio(width, height)
    }



    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        super.onSurfaceTextureAvailable(surface, width, height)
        setAspectRatio(width, height)
    }
    private fun configureTransform(width: Int, height: Int) {
        // A zero size on either side skips the update and keeps the previous transform.
        if (height > 0 && width > 0) {
            val viewRatio = this.width.toFloat() / this.height
            val surfaceRatio = width.toFloat() / height.toFloat()

            val ratio = if (surfaceRatio < viewRatio) {
                surfaceRatio / viewRatio
            } else {
                1f
            }

            // The view rect is first squeezed to a unit square about the view centre, then scaled
            // back by per-axis factors so the content fits without distortion. For example, with a
            // 1000x500 view (ratio 2) and 1000x1000 content (ratio 1), ratio is 0.5, x ends at
            // 1/1000*500 = 0.5 and y at 1/500*500 = 1, so the image is 500x500, full height and
            // centred. With 4000x1000 content (ratio 4), ratio stays 1 and the image is 1000x250,
            // full width.
            val matrix = Matrix()
            val viewRect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
            val cx = viewRect.centerX()
            val cy = viewRect.centerY()

            val bufferRect = RectF(-0.5f, -0.5f, 0.5f, 0.5f).also {
                it.offset(cx - it.centerX(), cy - it.centerY())
            }

            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            matrix.postScale(this.width * ratio, this.width / surfaceRatio * ratio, cx, cy)
            matrix.postRotate(orientationOffset.toFloat() + display.rotation * -90, cx, cy)

            setTransform(matrix)
        }
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)

        canvas.drawRect(0f,0f,200f,200f, shadowPaint)
    }
}
