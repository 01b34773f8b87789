/*
 * Drives the native room-correction library: setSettings fills in default audio inputs and hands
 * every parameter to the native init. The read methods then return curves, PEQ bands and the
 * headroom gain computed natively. The read methods return empty results or zero unless the last
 * license check was SUCCESS and isLicensed is true. All curve data is paired with one shared
 * frequency axis cached in frequencies, which getCurves and getPeqBands reset and reload on each
 * call.
 */
package app.audio2

import android.content.Context
import app.R
import app.audio.CurveData
import app.audio.CurvePoint
import app.audio.PeqConfig
import app.audio.RoomFixSettings
import app.audio.createPeqConfig
import app.audio.withBasePath
import com.evdatix.roomfixprolib.NativeLib
import com.evdatix.roomfixprosdk.model.CurveType
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus

class RoomFixManager(
    private val context: Context,
) {

    /**
     * Must be set through setSettings before getPeqBands reaches its licensed branch, or the
     * lateinit access throws.
     */
    private lateinit var settings: RoomFixSettings
    private val audioDecoder = WavReader()
    private val nativeLib = NativeLib()
    /**
     * Frequency axis shared by every curve; index i here pairs with index i of each native value
     * array.
     */
    private var frequencies = floatArrayOf()

    private fun buildCurve(curveType: CurveType): CurveData {
        return CurveData(curveType.curveName, getCurvePoints(curveType.type))
    }

    /**
     * The second native argument selects the data: 0 returns the values and 1 returns the
     * frequencies. A values array longer than the cached axis would throw in the index lookup.
     */
    private fun getCurvePoints(frType: Int): List<CurvePoint> {
        val values = nativeLib.getCurveDataFromJNI(frType, 0)
        if (frequencies.isEmpty()) {
            frequencies = nativeLib.getCurveDataFromJNI(frType, 1)
        }
        return List(values.size) { index ->
            CurvePoint(frequencies[index], values[index])
        }
    }

    private fun loadFrequencies() {
        frequencies = nativeLib.getCurveDataFromJNI(CurveType.FAR_FIELD_SMOOTHED.type, 1)
    }

    /**
     * The fallback reload uses the far-field smoothed axis, so PEQ points share the same
     * frequencies as the curves.
     */
    private fun getPeqPoints(frType: Int): List<CurvePoint> {
        val values = nativeLib.getPEQDataFromJNI(frType)
        if (frequencies.isEmpty()) {
            frequencies = nativeLib.getCurveDataFromJNI(CurveType.FAR_FIELD_SMOOTHED.type, 1)
        }
        return List(values.size) { index ->
            CurvePoint(frequencies[index], values[index])
        }
    }

    private fun getPeqParams(frType: Int) = nativeLib.getPEQParamFromJNI(frType)

    /**
     * Each nullable reference curve is split into parallel frequency and value lists, which are
     * empty when the curve is null. measureNum equals the number of listen recordings, one per
     * decoded file.
     */
    private fun applySettings(settings: RoomFixSettings) {
        nativeLib.roomFixInit(
            channelCount = settings.channelCount,
            speakerAudioArray = settings.speakerAudioPath?.let {
                // A null speaker path passes an empty sample array.
                audioDecoder.readWavFile(it)
            } ?: floatArrayOf(),
            listenAudioList = settings.listenAudioPathList.map {
                audioDecoder.readWavFile(it)
            },
            biquadNum = settings.biquadNum,
            qFinding = settings.qValue,
            qFindingLimit = settings.qValueLimit,
            startFreq = settings.startFrequency,
            endFreq = settings.endFrequency,
            weight = 1.0f,
            bandNum = 1,
            measureNum = settings.listenAudioPathList.size,
            channelSelection = settings.channelSelection,
            nearFieldOctaveNum = settings.nearFieldOctaveNum,
            farFieldOctaveNum = settings.farFieldOctaveNum,
            curveLength = settings.curveLength,
            nearFieldRefCurveFrequency = settings.nearFieldRefCurve?.map { it.freq } ?: emptyList(),
            nearFieldRefCurveData = settings.nearFieldRefCurve?.map { it.value } ?: emptyList(),
            isUseExtMic = settings.isUseExtMic,
            mMicCalibrationCurveFrequency = settings.micCalibrationCurve?.map { it.freq } ?: emptyList(),
            mMicCalibrationCurveData = settings.micCalibrationCurve?.map { it.value } ?: emptyList(),
            rawSweep = settings.sweep,
            playbackFS = settings.playbackFS,
            recordingFS = settings.recordingFS,
            boostMin = settings.boostMin,
            boostMax = settings.boostMax,
            startNormalFreq = settings.startNormalFreq,
            endNormalFreq = settings.endNormalFreq,
            limitCurveFrequency = settings.limitCurve?.map { it.freq } ?: emptyList(),
            limitCurveData = settings.limitCurve?.map { it.value } ?: emptyList(),
            targetCurveFrequency = settings.targetCurve?.map { it.freq } ?: emptyList(),
            targetCurveData = settings.targetCurve?.map { it.value } ?: emptyList(),
            filterType = settings.eqFilterType.type,
            slopeType = settings.errorCurveSlopeType.type,
            fb = settings.errorCurveFrequency,
        )
    }

    fun getCurves(): List<CurveData> {
        val curves = mutableListOf<CurveData>().apply {
            frequencies = floatArrayOf()
            if (LicenseManager.getLicenseStatus() == LicenseCheckStatus.SUCCESS && LicenseManager.isLicensed) {
                loadFrequencies()
                // Adds one curve per CurveType constant, in declaration order.
                CurveType.values().forEach {
                    add(buildCurve(it))
                }
            }
        }

        return curves
    }

    fun getPeqBands(): List<PeqConfig> {
        val peqBands = mutableListOf<PeqConfig>().apply {
            frequencies = floatArrayOf()
            if (LicenseManager.getLicenseStatus() == LicenseCheckStatus.SUCCESS && LicenseManager.isLicensed) {
                loadFrequencies()
                // Bands are numbered from 1 up to and including biquadNum; for example, biquadNum
                // 3 yields bands named "1", "2" and "3", and 0 yields none.
                for (i in 1..settings.biquadNum) {
                    add(
                        PeqConfig(
                            curveData = CurveData(
                                name = i.toString(),
                                curve = getPeqPoints(i)
                            ),
                            param = getPeqParams(i).createPeqConfig()
                        )
                    )
                }
            }
        }

        return peqBands
    }

    fun getHeadroomGain(): Float {
        if (LicenseManager.getLicenseStatus() == LicenseCheckStatus.SUCCESS && LicenseManager.isLicensed) {
            return nativeLib.getHeadroomGainValueFromJNI()
        }
        // Zero is returned when the license gate fails, not a native value.
        return 0f
    }

    fun clearRoomFix() {
        nativeLib.roomFixClear()
    }

    fun runMicCheck(
        sampleRate: Int,
        audioFilePath: String,
        freqNum: Int,
        freqBandMinLow: Float,
        freqBandMinHigh: Float,
        freqBandMaxLow: Float,
        freqBandMaxHigh: Float,
    ): Int {
        // The whole WAV file is decoded and passed as a list, and the native Int result is
        // returned unchanged.
        return nativeLib.runMicFreqBandCheck(
            channelCount = sampleRate,
            rawSweep = audioDecoder.readWavFile(audioFilePath).toList(),
            sampleRate = freqNum,
            lowFrequency = freqBandMinLow,
            middleFrequency = freqBandMinHigh,
            highFrequency = freqBandMaxLow,
            threshold = freqBandMaxHigh
        )
    }

    fun setSettings(settings: RoomFixSettings) {
        // Stores the caller's object itself, so the defaults filled in below also change the
        // caller's settings.
        this.settings = settings
        this.settings.speakerAudioPath = settings.speakerAudioPath?.let {
            // An empty speaker path becomes the near-field recording under the output directory,
            // or stays empty when no near-field recording exists. A null path stays null.
            if (it.isEmpty()) {
                audioDecoder.readRawWavResource(context, R.raw.sweep_10to20k)
                if (SweepToneRecorder.nearFieldPath.isEmpty()) {
                    ""
                } else {
                    "${SweepToneRecorder.outputDirectory}/${SweepToneRecorder.nearFieldPath}"
                }
            } else {
                it
            }
        }
        // With no listen paths given, the far-field recordings are used with their base path
        // prepended.
        this.settings.listenAudioPathList = settings.listenAudioPathList.ifEmpty {
            withBasePath(SweepToneRecorder.farFieldFiles).toTypedArray()
        }
        // With no sweep given, the bundled sweep resource is decoded instead.
        this.settings.sweep = settings.sweep.ifEmpty {
            audioDecoder.readRawWavResource(context, R.raw.sweep_10to20k)
        }

        // Runs only after all defaults are filled in, so the native init sees the final paths and
        // sweep.
        applySettings(this.settings)
    }

}
