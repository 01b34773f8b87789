/*
 * Animates a listening step on a button-like TextView over durationMs. Ticks fill its
 * progress_layer from startLevel toward endLevel and show a grey in-process label. The finish sets
 * endLevel exactly. Only when that end is the full 10000 does it enable the button with finalText
 * and a white next label. At step 9, the finish also changes the mic listening detail text.
 */
package com.melrerex.svs.views

import android.os.CountDownTimer
import android.widget.TextView
import com.melrerex.svs.R

class MicListeningTimer(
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
        // Elapsed time is scaled in Long arithmetic, and a zero durationMs would divide by zero.
        // For example, 4000 ms from 0 to 10000 with 1000 ms elapsed gives 10000 / 4 = 2500.
        val level = startLevel + (elapsed * (endLevel - startLevel) / durationMs).toInt()
        val drawable = progressView.background
        if (drawable is android.graphics.drawable.LayerDrawable) {
            val progressLayer = drawable.findDrawableByLayerId(R.id.progress_layer)
            progressLayer.setLevel(level)
        } else {
            // Only the tick logs a wrong background type. onFinish skips it silently.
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
            progressLayer.setLevel(endLevel)
        }
        if (endLevel == 10000) {
            progressView.isEnabled = true
            progressView.text = finalText
            labelView.text = fragment.getString(R.string.auto_eq_next)
            labelView.setBackgroundResource(R.drawable.white_frame)
            labelView.setTextColor(fragment.requireContext().getColor(R.color.White))
            // currentStep is read when the timer finishes, not when it was created. Only step 9
            // switches the detail to auto_eq_mic_listening_detail_4.
            if (fragment.currentStep == 9) {
                fragment.micListeningDetailText.text =
                    fragment.getString(R.string.auto_eq_mic_listening_detail_4)
            }
        }
    }
}
