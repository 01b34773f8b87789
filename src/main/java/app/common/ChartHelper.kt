/*
 * Turns a list of measured curves into line chart data. Each curve becomes one linear line without
 * point circles or value labels, and its x values are the points' list positions.
 */
package app.common

import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

abstract class ChartHelper {
    companion object {

        private const val SPEAKER = "speaker"
        private const val LISTEN = "listen"
        private const val CALIBRATION = "calibration"


        /**
         * Example: a curve whose point values are 3, 5 and 4 gives entries (0,3), (1,5) and (2,4);
         * only point.value is read.
         */
        private fun MeasureCurve.toEntries(): List<Entry> =
            this.curve.mapIndexed { index, point -> Entry(index.toFloat(), point.value) }

        /**
         * 创建图表数据
         * 每条曲线对应一个数据集，颜色取自 lsColor 的同一下标
         */
        fun buildDataSets(
            lsPeq: List<MeasureCurve>,
            lsColor: List<Int>,
        ): LineData {
            // 为每条曲线创建数据集
            val ds = mutableListOf<LineDataSet>()
            // If lsColor is shorter than lsPeq, the index lookup throws. The catch then returns
            // the sets built so far, so the later curves are left out.
            try {
                lsPeq.forEachIndexed { index, g ->
                    val entries = g.toEntries()
                    val set = LineDataSet(entries, g.name)
                    set.mode = LineDataSet.Mode.LINEAR
                    set.lineWidth = 1.5f
                    set.color = lsColor[index]
                    set.setDrawCircles(false)
                    set.setDrawValues(false)
                    ds.add(set)
                }
                return LineData(ds)
            } catch (e: Exception) {
                return LineData(ds)
            }

        }


    }
}
