/*
 * Animates a ProgressBar forward from its current progress to a target over a given duration.
 */
package prirotec.common.utils

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

class ProgressBarAnimation(private val progressBar: ProgressBar) : Animation() {

    private var animateFrom = 0
    private var animateTo = 0

    fun setProgress(progress: Int, duration: Long) {
        // Only forward moves animate, so going back needs resetProgress.
        if (progress < progressBar.progress) return
        animateTo = progress
        animateFrom = progressBar.progress
        setDuration(duration)
        progressBar.startAnimation(this)
    }

    fun resetProgress() {
        this.reset()
        progressBar.progress = 0
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // From 20 to 80, interpolatedTime 0.5 gives 20 + 60 × 0.5 = 50.
        val value = animateFrom + (animateTo - animateFrom) * interpolatedTime
        progressBar.progress = value.toInt()
    }
}
