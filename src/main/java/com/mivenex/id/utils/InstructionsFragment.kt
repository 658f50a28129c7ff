/*
 * Shows the recording-instructions layout as a sequence of pages. The position of the current page
 * is mirrored on a progress bar as a percentage, animating forward moves and jumping on backward
 * ones.
 */
package com.mivenex.id.utils

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.mivenex.id.R

class InstructionsFragment : SequentialViewFragment() {
    private lateinit var progressBar: ProgressBar
    private var progressAnimator: ObjectAnimator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_record_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        progressBar.progress = 0

        // The base onViewCreated calls onViewChanged(0), so progressBar must be assigned before
        // super runs.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewChanged(index: Int) {
        // Cancelling first stops an earlier animator from still driving the bar against the new
        // target.
        progressAnimator?.cancel()
        // Maps the page index onto 0..100, e.g. index 2 of 5 pages gives 200 / 4 = 50.
        val progress = (index * 100) / (viewList.size - 1)
        // Equal or forward progress animates over 250 ms from the current value; moving back sets
        // the value at once.
        if (progress >= progressBar.progress) {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.progress, progress).apply {
                duration = 250
                start()
            }
        } else {
            progressBar.progress = progress
        }
    }
}
