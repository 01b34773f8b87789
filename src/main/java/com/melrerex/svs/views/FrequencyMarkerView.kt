/*
 * Chart marker that labels a highlighted point with its frequency: the entry's x picks a sample
 * index, each curve whose sample at that index equals the entry's y supplies the frequency, and
 * the label shows it with a hertz suffix.
 */
package com.melrerex.svs.views

import android.content.Context
import android.view.LayoutInflater
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.melrerex.svs.R
import app.common.MeasureCurve
import databinding.FrequencyMarkerBinding

class FrequencyMarkerView(
    context: Context,
    layoutResource: Int,
    private val dataSet: List<MeasureCurve>
) : MarkerView(context, layoutResource) {

    private val binding = FrequencyMarkerBinding.inflate(LayoutInflater.from(context), this, true)
    private val tvMarker by lazy { binding.tvMarker }

    override fun refreshContent(entry: Entry?, highlight: Highlight?) {
        // Look up the frequency of the curve point whose value matches the highlighted entry
        val yVal = entry?.y ?: 0f
        var frequency = 0
        // The x value is truncated, so 3.7 reads sample 3; a null entry means index 0 and a y of
        // 0.
        val index = entry?.x?.toInt() ?: 0
        // The last matching curve in the list wins; with no match the label shows 0.
        dataSet.forEach {
            if (it.curve[index].value == yVal) {
                frequency = it.curve[index].freq.toInt()
            }
        }
        tvMarker.text = StringBuilder().append(frequency).append(context.getString(R.string.common_hz))
        super.refreshContent(entry, highlight)
    }

    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF {
        // Shifts left by half the width and up by the full height plus 10 px, so the marker sits
        // centred above the point.
        return MPPointF(-(width.toFloat()) / 2, -height.toFloat() - 10)
    }
}
