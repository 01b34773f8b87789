/*
 * Each tick sets the progress_layer level in proportion to the elapsed time, clears the button
 * text and shows the grey in-process label. The finish pins the exact end level, since the last
 * tick can fall short of it. Only a full end level then re-enables the button with finalText.
 */
package com.melrerex.svs.views

import android.os.CountDownTimer
import android.widget.TextView
import com.melrerex.svs.R

/**
 * CountDownTimer that animates a button’s LayerDrawable filling from startLevel→endLevel
 * and updates TextView text accordingly.
 */
class ButtonProgressTimer(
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
        // This is linear interpolation in Long before toInt, so durationMs must be non-zero. For
        // example, 10000 ms from 3000 to 10000 with 5000 ms elapsed gives 3000 + 5000 * 7000 /
        // 10000 = 6500.
        val level = startLevel + (elapsed * (endLevel - startLevel) / durationMs).toInt()
        val drawable = progressView.background
        if (drawable is android.graphics.drawable.LayerDrawable) {
            val progressLayer = drawable.findDrawableByLayerId(R.id.progress_layer)
            progressLayer.setLevel(level)
        } else {
            // A non-layer background only logs here, and onFinish then skips the level silently.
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
        // 10000 is the full Drawable level. Lower end levels keep the grey in-process styling from
        // the last tick and leave the button's enabled state unchanged.
        if (endLevel == 10000) {
            progressView.isEnabled = true
            progressView.text = finalText
            labelView.text = fragment.getString(R.string.auto_eq_next)
            labelView.setBackgroundResource(R.drawable.white_frame)
            labelView.setTextColor(fragment.requireContext().getColor(R.color.White))
        }
    }
}
