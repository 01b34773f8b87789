package com.melrerex.svs.views

import android.content.Context
import android.view.LayoutInflater
import c2.c_2
import com.melrerex.svs.R
import app.common.MeasureCurve
import databinding.FrequencyMarkerBinding
import u1.e_2
import v1.f_2
import x1.b_2

class FrequencyMarkerView(
    context: Context,
    layoutResource: Int,
    private val dataSet: List<MeasureCurve>
) : e_2(context, layoutResource) {

    private val binding = FrequencyMarkerBinding.inflate(LayoutInflater.from(context), this, true)
    private val tvMarker by lazy { binding.tvMarker }

    override fun b(entry: f_2?, highlight: b_2?) {
        // Look up the frequency of the curve point whose value matches the highlighted entry
        val yVal = entry?.c() ?: 0.0
        var frequency = 0
        // A null entry falls back to a y of 0.0 and index 0.
        val index = entry?.h()?.toInt() ?: 0
        // The last matching curve wins; with no exact match the label shows 0.
        dataSet.forEach {
            if (it.getCurve()[index].yValue() == yVal) {
                // toInt truncates, so 31.7 shows as 31.
                frequency = it.getCurve()[index].frequency().toInt()
            }
        }
        tvMarker.text = StringBuilder().append(frequency).append(context.getString(R.string.common_hz))
        super.b(entry, highlight)
    }

    override fun c(posX: Float, posY: Float): c_2 {
        // A 200 by 80 view gives -100 and -90.
        return c_2(-(width.toFloat()) / 2, -height.toFloat() - 10)
    }
}
