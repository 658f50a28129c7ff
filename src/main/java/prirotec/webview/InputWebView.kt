/*
 * Slides the WebView up when the soft keyboard opens, so the spot the user last touched stays in
 * view. A touch listener keeps a private copy of the latest touch. A global layout listener is
 * registered on the root view's tree while the view is attached and removed on detach or destroy.
 * On each layout it measures the window's visible frame and animates translationY. Nothing moves
 * until at least one touch has been recorded.
 */
package prirotec.webview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView

import prirotec.common.utils.extensions.isKeyboardOpen

class InputWebView(context: Context, attributes: AttributeSet) : WebView(context, attributes), View.OnAttachStateChangeListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Owned copy that is recycled each time it is replaced.
     */
    private var lastTouchEvent: MotionEvent?= null

    /**
     * Reused on every layout pass instead of allocating a new Rect.
     */
    private val windowFrameRect = Rect()

    init {
        setOnTouchListener(this)

        addOnAttachStateChangeListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A copy, since the framework recycles the event once it is dispatched.
        lastTouchEvent?.recycle()
        lastTouchEvent = event?.let { MotionEvent.obtain(it) }

        // Returning false leaves the touch unconsumed, so the WebView still handles it.
        return false
    }

    override fun onGlobalLayout() {
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(windowFrameRect)

        // The rect stays zero while no activity has ever been found, and a zero height would make
        // the maths below meaningless.
        if (windowFrameRect.height() == 0) return

        lastTouchEvent?.let { event ->
            val yClick = event.y
            val yDistanceToKeyboard = windowFrameRect.height() - yClick
            val yToMoveUp = (yDistanceToKeyboard - windowFrameRect.height() / 2)
            val yToMoveDownToExposeClick = (yToMoveUp + height - (windowFrameRect.height()))
            // With a visible frame of 1000 and a touch at y=800, yToMoveUp is 200-500=-300. A view
            // 1600 tall gives -300+1600-1000=300, which is not negative, so the view shifts by
            // -300. A view 1000 tall gives -300, so the transition becomes 0. Touches in the upper
            // half give a non-negative yToMoveUp.
            val yTransition = if (yToMoveDownToExposeClick < 0F) {
                yToMoveUp - (yToMoveDownToExposeClick)
            } else {
                yToMoveUp
            }
            animation?.cancel()

            // The view moves only upward, and only while the keyboard is open. Every other case
            // animates it back to 0.
            if (activity!!.isKeyboardOpen() && yTransition < 0F) {
                animate()
                    .translationY(yTransition)
                    .setDuration(150L)
            } else {
                animate()
                    .translationY(0F)
                    .setDuration(150L)
            }
        }
    }

    /**
     * The listener sits on the root view's observer rather than this view's, so it must be removed
     * from the same tree.
     */
    override fun destroy() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        super.destroy()
    }

    override fun onViewAttachedToWindow(v: View) {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onViewDetachedFromWindow(v: View) {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
