package app.audio

import com.evdatix.roomfixprosdk.model.EQFilterType
import com.evdatix.roomfixprosdk.model.ErrorCurveSlopeType

/**
 * Inputs for one measurement run. As a data class, equals and hashCode compare listenAudioPathList
 * by array reference, not by content, so two settings holding equal paths in separate arrays are
 * unequal. listenAudioPathList, speakerAudioPath and sweep are var and can be replaced after
 * construction; every other field is fixed. Any of the nullable curves may be absent.
 */
data class RoomFixSettings(
    val channelCount: Int,                      //1. Listening Channel Count
    var listenAudioPathList: Array<String>,     //2. Listen file Path
    var speakerAudioPath: String?,              //3. Speaker file Path
    val startFrequency: Int,                    //4. MeasureStartFrequency
    val endFrequency: Int,                      //5. MeasureEndFrequency
    val biquadNum: Int,                         //6. MaxBiQuad
    val qValue: Float,                          //7. QFactor
    val qValueLimit: Float,                     //8. Q Factor LowerBound
    val channelSelection: Int,                  //9. Channel Selection
    val nearFieldOctaveNum: Int,                //10. Near Field Octave Number
    val farFieldOctaveNum: Int,                 //11. Far Field Octave Number
    val curveLength: Int,                       //12. Curve Data Length
    val isUseExtMic: Boolean,                   //13. Use External Mic
    val micCalibrationCurve: List<CurvePoint>?,    //14. Mic Calibration Curve
    val nearFieldRefCurve: List<CurvePoint>?,     //15. Near Field Reference Curve
    var sweep: List<Float>,                     //16. sweep
    val recordingFS: Int,                       //17. ADC Input Sample Rate
    val playbackFS: Int,                        //18. DAC Output Sample Rate
    val boostMin: Float,                        //19. Boost Min
    val boostMax: Float,                        //20. Boost Max
    val startNormalFreq: Int,                   //21. MeasureRangeStart
    val endNormalFreq: Int,                     //22. MeasureRangeEnd
    val limitCurve: List<CurvePoint>?,        //23. LimitCurve
    val targetCurve: List<CurvePoint>?,        //24. TargetCurve
    val eqFilterType: EQFilterType,             //25. EQ Filter Type
    val errorCurveSlopeType: ErrorCurveSlopeType,//26. Error Curve SlopeType
    val errorCurveFrequency: Int                //27. Error Curve Frequency
)
