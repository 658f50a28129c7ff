/*
 * Extensions that fade a FrameLayout in or out over 250 ms and consume touches while it is shown.
 */
package prirotec.ui

import android.view.View
import android.widget.FrameLayout

private val fadeDuration: Long = 250

private fun blockUserInput(frameLayout: FrameLayout, shouldBlock: Boolean) {
    // Returning true consumes every touch, so views underneath receive none.
    frameLayout.setOnTouchListener { _, _ -> shouldBlock }
}

fun FrameLayout.show() {
    blockUserInput(this, true)
    this.visibility = View.VISIBLE
    // Cancels only this layout's running fade.
    animate().cancel()
    animate()
        .alpha(1f)
        .setDuration(fadeDuration)
}

fun FrameLayout.hide() {
    blockUserInput(this, false)
    animate().cancel()
    animate()
        .alpha(0f)
        .setDuration(fadeDuration)
        .withEndAction {
            // Skipped if show() cancels this fade, so the layout stays visible.
            this.visibility = View.GONE
        }
}
