/*
 * Shows a countdown as the number of whole intervals left, with one second per interval by
 * default. setTimer stores the length and resets the view to a dimmed idle look showing the full
 * count. start shows the view at full opacity in the record colour and runs a CountDownTimer whose
 * ticks rewrite the text and forward to the caller's callbacks.
 */
package com.mivenex.id.utils

import android.content.Context
import android.content.res.ColorStateList
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.mivenex.id.R

class CountDownTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var currentTimer: CountDownTimer? = null
    private var countDownMillis: Int = 0
    private var intervalMillis: Int = 1000

    fun setTimer(millis: Int) {
        this.countDownMillis = millis
        reset()
    }

    fun start(
        onTick: (Long) -> Unit = {},
        onFinish: () -> Unit = {}
    ){
        visibility = VISIBLE
        animate()
            .alpha(1.0f).duration = 500
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.record_color))
        // Cancelling first keeps a second start from leaving two timers writing the same text.
        currentTimer?.cancel()
        currentTimer = object : CountDownTimer(countDownMillis.toLong(), intervalMillis.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                updateText((millisUntilFinished).toInt())
                onTick.invoke(millisUntilFinished)
            }
            override fun onFinish() {
                onFinish.invoke()
            }
        }.apply { start() }
    }

    fun reset() {
        alpha = 0.5f
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.timer_background))

        currentTimer?.cancel()
        updateText(countDownMillis)
    }

    private fun updateText(millis: Int)  {
        // Integer division truncates: with the default 1000 ms interval, 2950 ms left shows 2.
        text = context.getString(R.string.countdown_text, (millis/intervalMillis))
    }
}
