package app.audio4

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.audio.CurvePoint
import app.common.ChartHelper
import app.common.MeasureCurve
import com.github.mikephil.charting.data.LineData
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

class ResponseModel(context: Context, license: String) : BaseViewModel() {
    val curveLive: MutableLiveData<MutableList<MeasureCurve>> = MutableLiveData()

    private val entries: MutableList<MeasureCurve> = mutableListOf()

    private var points: MutableList<CurvePoint> = mutableListOf()


    fun clearAll() {
        points.clear()
        entries.clear()
        // The same entries instance is passed every time, so a later clear or add changes the list
        // handed over earlier.
        curveLive.postValue(entries)
    }

    // Peaking-EQ biquad magnitude response, sampled on a logarithmic frequency axis
    fun computeResponse(
        frequency: Double,
        q: Double,
        gainDb: Double,
        sampleRate: Double = 44100.0,
        minFreq: Int,
        maxFreq: Int,
        numPoints: Int = 300,
    ): List<CurvePoint> {
        val w0 = 2 * PI * frequency / sampleRate
        val alpha = sin(w0) / (2 * q)
        // With gainDb 6, A ≈ 1.413, and A * A ≈ 2.0 is the linear gain. A q of zero makes alpha
        // infinite.
        val a = 10.0.pow(gainDb / 40)

        val b0 = 1 + alpha / a
        val b1 = -2 * cos(w0)
        val b2 = 1 - alpha / a
        val a0 = 1 + alpha * a
        val a1 = -2 * cos(w0)
        val a2 = 1 - alpha * a

        val result = mutableListOf<CurvePoint>()
        val minFreqLog = log10(minFreq.toDouble())
        val maxFreqLog = log10(maxFreq.toDouble())
        for (i in 0 until numPoints) {
            // Even log spacing: minFreq 20, maxFreq 20000 and numPoints 300 give steps of 3/299
            // decade, from 20 to 20000. numPoints 1 gives 0 / 0 and NaN, and minFreq must be above
            // zero for log10.
            val testFreq =
                10.0.pow(minFreqLog + i * (maxFreqLog - minFreqLog) / (numPoints - 1))
            val omega = 2 * PI * testFreq / sampleRate
            val cosW = cos(omega)
            val sinW = sin(omega)
            val cos2W = cos(2 * omega)
            val sin2W = sin(2 * omega)

            val magnitudeResponse =
                (a0 + a1 * cosW + a2 * cos2W).pow(2.0) + (a1 * sinW + a2 * sin2W).pow(2.0)
            val denominatorResponse =
                (b0 + b1 * cosW + b2 * cos2W).pow(2.0) + (b1 * sinW + b2 * sin2W).pow(2.0)
            // 10 * log10 of a ratio of squared magnitudes equals 20 * log10 of the magnitude
            // ratio.
            val responseDb = 10 * log10(magnitudeResponse / denominatorResponse)
            result.add(CurvePoint(testFreq.toFloat(), responseDb.toFloat()))
        }
        return result
    }

    fun buildChartData(chartData: List<MeasureCurve>, color: List<Int>): LineData {
        return ChartHelper.buildDataSets(chartData, color)
    }


    /**
     * This appends to the existing entries. Duplicates are kept and nothing is replaced.
     */
    fun addEntries(data: List<MeasureCurve>) {
        for (it in data) {
            entries.add(it)
        }
        curveLive.postValue(entries)
    }

}
