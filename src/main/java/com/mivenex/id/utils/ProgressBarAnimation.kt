/*
 * Animates a ProgressBar toward a target value. Android calls applyTransformation each frame with
 * the elapsed fraction, and the bar's progress is interpolated from it.
 */
package com.mivenex.id.utils

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

class ProgressBarAnimation(
        private val progressBar: ProgressBar) : Animation() {
    private var animateFrom = 0
    private var animateTo = 0

    fun setProgress(progress: Int, duration: Long) {
        animateTo = progress
        // The start is read at call time, so a new call continues from wherever the bar currently
        // stands.
        animateFrom = progressBar.progress
        this.duration = duration
        progressBar.startAnimation(this)
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // E.g. from 20 to 80 at interpolatedTime 0.5 gives 20 + 60 * 0.5 = 50.
        val value = animateFrom + (animateTo - animateFrom) * interpolatedTime

        // Set the value of the progress
        progressBar.progress = value.toInt()
    }

    fun resetProgress() {
        super.reset()
        progressBar.progress = 0
    }
}
