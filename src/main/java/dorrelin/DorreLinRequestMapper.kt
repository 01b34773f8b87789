package dorrelin

import app.audio.CurvePoint
import app.audio.RoomFixSettings

/** The result screen's settings as the room-correction library's request. */
object DorreLinRequestMapper {
    /** Empty curves are absent ones; an empty path list or speaker path takes the recorded files. */
    fun toDorreLinRequest(model: DorreLinInputModel) = RoomFixSettings(
        model.channelCount,
        model.listenAudioPathList.map { it.toString() }.toTypedArray(),
        model.speakerAudioPath,
        model.startFrequency,
        model.endFrequency,
        model.biquadNum,
        model.qValue,
        model.qValueLimit,
        model.channelSelection,
        model.nearFieldOctave.rawValue,
        model.farFieldOctave.rawValue,
        model.curveLength,
        model.isUseExtMic,
        curve(model.micCalibrationCurve),
        curve(model.nearFieldRefCurve),
        model.sweep.map { (it as Number).toFloat() },
        model.recordingFS,
        model.playbackFS,
        model.boostMin,
        model.boostMax,
        model.startNormalFreq,
        model.endNormalFreq,
        curve(model.limitCurve),
        curve(model.targetCurve),
        model.eqFilterType,
        model.errorCurveSlopeType,
        model.errorCurveFrequency,
    )

    private fun curve(points: List<*>): List<CurvePoint>? = points.filterIsInstance<CurvePoint>().ifEmpty { null }
}
