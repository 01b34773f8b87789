/*
 * Runs a timed phone-listening fill on a TextView's progress_layer. Each tick maps elapsed time
 * linearly from startLevel to endLevel, blanks the button text and greys the label as in process.
 * The finish sets endLevel. A 10000 end also enables the button with finalText and a white next
 * label, and at step 9 it also updates the phone listening detail text.
 */
package com.melrerex.svs.views

import android.os.CountDownTimer
import android.widget.TextView
import com.melrerex.svs.R

class PhoneListeningTimer(
    private val durationMs: Long,
    countDownInterval: Long,
    private val startLevel: Int,
    private val endLevel: Int,
    private val progressView: TextView,
    private val labelView: TextView,
    private val fragment: DorreLinMainFragment,
    private val finalText: String
) : CountDownTimer(durationMs, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val elapsed = durationMs - millisUntilFinished
        // For example, 6000 ms from 2000 to 8000 with 3000 ms elapsed gives 2000 + 3000 * 6000 /
        // 6000 = 5000. durationMs must not be zero.
        val level = startLevel + (elapsed * (endLevel - startLevel) / durationMs).toInt()
        val drawable = progressView.background
        if (drawable is android.graphics.drawable.LayerDrawable) {
            val progressLayer = drawable.findDrawableByLayerId(R.id.progress_layer)
            progressLayer.setLevel(level)
        } else {
            android.util.Log.e("DorreLinMainFragment", "Button background is not a LayerDrawable")
        }
        progressView.text = ""
        labelView.text = fragment.getString(R.string.auto_eq_measurement_in_process)
        labelView.setBackgroundResource(R.drawable.light_grey_frame)
        labelView.setTextColor(fragment.requireContext().getColor(R.color.LightGrey))
    }

    override fun onFinish() {
        // Ensure final level
        val drawable = progressView.background
        if (drawable is android.graphics.drawable.LayerDrawable) {
            val progressLayer = drawable.findDrawableByLayerId(R.id.progress_layer)
            // When the background is not a LayerDrawable, this level is skipped and nothing is
            // logged.
            progressLayer.setLevel(endLevel)
        }
        if (endLevel == 10000) {
            progressView.isEnabled = true
            progressView.text = finalText
            labelView.text = fragment.getString(R.string.auto_eq_next)
            labelView.setBackgroundResource(R.drawable.white_frame)
            labelView.setTextColor(fragment.requireContext().getColor(R.color.White))
            // The step is checked at finish time. Only step 9 gets
            // auto_eq_phone_listening_detail_6.
            if (fragment.currentStep == 9) {
                fragment.phoneListeningDetailText.text =
                    fragment.getString(R.string.auto_eq_phone_listening_detail_6)
            }
        }
    }
}
