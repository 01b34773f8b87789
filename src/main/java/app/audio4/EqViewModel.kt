package app.audio4

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.audio.CurveData
import app.audio.PeqConfig
import app.audio.CurvePoint
import app.audio.RoomFixSettings
import app.common.ChartHelper
import app.common.MeasureCurve
import app.common.RoomFixController
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.github.mikephil.charting.data.LineData
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

class EqViewModel(context: Context, license: String) : BaseViewModel() {
    val filterLive: MutableLiveData<MutableList<PeqConfig>> = MutableLiveData()
    val responseLive: MutableLiveData<MutableList<CurveData>> = MutableLiveData()

    val entriesLive: MutableLiveData<MutableList<MeasureCurve>> = MutableLiveData()
    val dataLive: MutableLiveData<MutableList<MeasureCurve>> = MutableLiveData()
    private val gainLive: MutableLiveData<Float> = MutableLiveData()
    private val freqLive: MutableLiveData<Float> = MutableLiveData()
    private val qLive: MutableLiveData<Float> = MutableLiveData()
    private val presetLive: MutableLiveData<Int> = MutableLiveData()
    private val volumeLive: MutableLiveData<Float> = MutableLiveData()
    private val muteLive: MutableLiveData<Boolean> = MutableLiveData()
    private val modeLive: MutableLiveData<Int> = MutableLiveData()
    private val balanceLive: MutableLiveData<Int> = MutableLiveData()
    private val stateLive: MutableLiveData<Int> = MutableLiveData()
    val fileLive: MutableLiveData<Boolean> = MutableLiveData()
    private val tempLive: MutableLiveData<Int> = MutableLiveData()

    private val appContext = context
    private var points: MutableList<CurveData> = mutableListOf()
    private var entries: MutableList<MeasureCurve> = mutableListOf()

    private val licenseKey = license
    private val engine: RoomFixController = RoomFixController(context, license)
    val statusLive: MutableLiveData<LicenseCheckStatus> = MutableLiveData()
    private var cutoffIndex = 0
    private var gainIndex = 0
    private var modelName = "Unknown"
    private var startFreq = 0
    private var endFreq = 0


    init {
        startEngine()
        statusLive.postValue(LicenseCheckStatus.SUCCESS)
    }

    fun applySettings(setting: RoomFixSettings) {
        engine.applySettings(setting)
    }

    fun updateData(data: List<MeasureCurve>) {
        // This copies into a fresh list, so dataLive does not get the caller's list instance.
        val list = mutableListOf<MeasureCurve>()
        for (it in data) {
            list.add(it)
        }
        dataLive.postValue(list)
    }

    fun clearAll() {
        points.clear()
        entries.clear()
        // The same entries instance goes to both entriesLive and dataLive.
        entriesLive.postValue(entries)
        dataLive.postValue(entries)
    }

    fun loadFiles() {
        // This runs on Dispatchers.IO so the engine call stays off the main thread. viewModelScope
        // cancels it when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            fileLive.postValue(engine.isConnected())
        }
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
        // sampleRate has a default but comes before the required minFreq and maxFreq, so callers
        // that skip it must name those arguments. Test frequencies should stay below sampleRate /
        // 2, which is 22050 at the default.
        val w0 = 2 * PI * frequency / sampleRate
        val alpha = sin(w0) / (2 * q)
        // With gainDb 12, A ≈ 1.995, and A * A ≈ 3.98 is the linear gain 10^(12/20). A q of zero
        // makes alpha infinite.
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
            // Even log spacing: minFreq 20, maxFreq 20000 and numPoints 300 give 3/299 decade per
            // step, from 20 to 20000. numPoints 1 gives 0 / 0 and NaN. minFreq and maxFreq must be
            // above zero.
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

    fun loadPoints() {
        viewModelScope.launch(Dispatchers.IO) {
            // addAll appends, so each call adds the readings again unless clearAll runs first.
            // responseLive then gets the same points instance, not a copy.
            points.addAll(engine.getCurves())
            points.forEach {
                Log.e("Robin2", it.toString())
            }
            responseLive.postValue(points)
        }
    }

    fun buildChartData(chartData: List<MeasureCurve>, color: List<Int>): LineData {
        return ChartHelper.buildDataSets(chartData, color)
    }

    fun refreshFileList() {
        viewModelScope.launch(Dispatchers.IO) {
            // toMutableList builds a new list on each call, so filterLive gets a list separate
            // from the engine's result.
            val list = engine.getPeqBands().toMutableList()
            filterLive.postValue(list)
        }
    }

    fun startEngine() {
        viewModelScope.launch(Dispatchers.IO) {
            engine.saveSystemName()
        }
    }

    fun stopEngine() {
        viewModelScope.launch(Dispatchers.IO) {
            engine.reset()
        }
    }

    /**
     * This copies into a fresh list, so entriesLive does not get the caller's list instance.
     */
    fun updateEntries(data: List<MeasureCurve>) {
        val list = mutableListOf<MeasureCurve>()
        for (it in data) {
            list.add(it)
        }
        entriesLive.postValue(list)
    }

    fun setGainIndex(index: Int) {
        this.gainIndex = index
    }

    fun setCutoffIndex(index: Int) {
        this.cutoffIndex = index
    }

    fun setStartFreq(freq: Int) {
        this.startFreq = freq
    }

    fun setEndFreq(freq: Int) {
        this.endFreq = freq
    }
}
