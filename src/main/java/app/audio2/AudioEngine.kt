package app.audio2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.AudioEffectsStatus
import app.audio.CurveData
import app.audio.PeqConfig
import app.audio.RecordSetting
import app.audio.RecordingResult
import app.audio.RoomFixSettings
import com.evdatix.roomfixprosdk.model.PositionType

/**
 * The room-correction engine behind RoomFixController: sweeps are recorded by SweepToneRecorder,
 * analysed by RoomFixManager and allowed by LicenseManager.
 */
class AudioEngine(private val context: Context) {
    private val recorder = SweepToneRecorder(context)

    /** Made on first use, since the native library loads with it. */
    private val roomFix by lazy { RoomFixManager(context) }

    val statusLive: MutableLiveData<RecordingResult> = recorder.statusLiveData
    val levelState: MutableLiveData<String> = recorder.fileLiveData
    val deviceLive: LiveData<AudioEffectsStatus>
        get() = recorder.effectsLiveData

    /** The audio sources this phone can record from. */
    val features: List<Int> by lazy { recorder.getSupportedAudioSources() }

    fun getPeqBands(): List<PeqConfig> = roomFix.getPeqBands()

    fun getCurves(): List<CurveData> = roomFix.getCurves()

    fun isConnected(): Boolean = LicenseManager.isLicensed

    /** A null folder clears the recorded far-field files. */
    fun applyFarField(dir: String?, setting: RecordSetting?) =
        recorder.startSweep(PositionType.FAR_FIELD, dir, setting)

    fun applyNearField(dir: String, setting: RecordSetting?) =
        recorder.startSweep(PositionType.NEAR_FIELD, dir, setting)

    /** The platform effects state of a recording with this setting, as text. */
    fun getEffectsStatus(setting: RecordSetting?): String? = recorder.getEffectsStatus(setting)?.toString()

    fun runMicCheck(
        sampleRate: Int,
        audioFilePath: String,
        freqNum: Int,
        freqBandMinLow: Float,
        freqBandMinHigh: Float,
        freqBandMaxLow: Float,
        freqBandMaxHigh: Float,
    ): Int = roomFix.runMicCheck(
        sampleRate, audioFilePath, freqNum, freqBandMinLow, freqBandMinHigh, freqBandMaxLow, freqBandMaxHigh
    )

    /** Checks the licence; recording and analysis stay refused unless it succeeds. */
    suspend fun saveSystemName(license: String) {
        LicenseManager(context, license).checkAndUpdateLicense()
    }

    fun applySettings(settings: RoomFixSettings) = roomFix.setSettings(settings)

    fun reset() = recorder.stopRecording()

    fun disconnect() = recorder.stopRecording()

    fun clearRoomFix() = roomFix.clearRoomFix()
}
