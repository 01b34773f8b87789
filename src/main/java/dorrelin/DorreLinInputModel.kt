package dorrelin

import android.content.res.Resources
import com.evdatix.roomfixprosdk.model.EQFilterType
import com.evdatix.roomfixprosdk.model.ErrorCurveSlopeType
import com.melrerex.svs.R
import com.melrerex.svs.model.OctaveSmoothOption

/** The result screen's settings for one room-correction calculation, as its controls hold them. */
class DorreLinInputModel(
    val speakerAudioPath: String,
    val listenAudioPathList: List<*>,
    val startFrequency: Int,
    val endFrequency: Int,
    val biquadNum: Int,
    val qValue: Float,
    val qValueLimit: Float,
    val channelSelection: Int,
    val channelCount: Int,
    val nearFieldOctave: OctaveSmoothOption,
    val farFieldOctave: OctaveSmoothOption,
    val curveLength: Int,
    val isUseExtMic: Boolean,
    val micCalibrationCurve: List<*>,
    val nearFieldRefCurve: List<*>,
    val sweep: List<*>,
    val recordingFS: Int,
    val playbackFS: Int,
    val boostMin: Float,
    val boostMax: Float,
    val startNormalFreq: Int,
    val endNormalFreq: Int,
    val limitCurve: List<*>,
    val errorCurveSlopeType: ErrorCurveSlopeType,
    val errorCurveFrequency: Int,
    val targetCurve: List<*>,
    val eqFilterType: EQFilterType,
) {
    companion object {
        /** R.array.slope_array lists the slope types in their order; an unknown name is FLAT. */
        fun slopeTypeFromName(resources: Resources, name: String): ErrorCurveSlopeType =
            ErrorCurveSlopeType.entries.getOrNull(resources.getStringArray(R.array.slope_array).indexOf(name))
                ?: ErrorCurveSlopeType.FLAT
    }
}
