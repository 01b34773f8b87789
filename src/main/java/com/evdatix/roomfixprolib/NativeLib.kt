/*
 * Declares the JNI bridge to the native library "roomfixprolib". One call, roomFixInit, passes in
 * all measurement audio, curves and tuning limits. Separate external getters then read results
 * back as FloatArrays or a single Float. The library is loaded once, when the class is
 * initialized.
 */
package com.evdatix.roomfixprolib

class NativeLib {

    //jni for roomfix pro
    //initialize algorithm
    external fun roomFixInit(
        channelCount: Int,
        speakerAudioArray: FloatArray,
        listenAudioList: List<FloatArray>,
        biquadNum: Int,
        qFinding: Float,
        qFindingLimit: Float,
        startFreq: Int,
        endFreq: Int,
        weight: Float,
        bandNum: Int,
        measureNum: Int,
        channelSelection: Int,
        nearFieldOctaveNum: Int,
        farFieldOctaveNum: Int,
        curveLength: Int,
        nearFieldRefCurveData: List<Float>,
        nearFieldRefCurveFrequency: List<Float>,
        isUseExtMic: Boolean,
        mMicCalibrationCurveData: List<Float>,
        mMicCalibrationCurveFrequency: List<Float>,
        rawSweep: List<Float>,
        playbackFS: Int,
        recordingFS: Int,
        boostMin: Float,
        boostMax: Float,
        startNormalFreq: Int,
        endNormalFreq: Int,
        limitCurveData: List<Float>,
        limitCurveFrequency: List<Float>,
        targetCurveData: List<Float>,
        targetCurveFrequency: List<Float>,
        filterType: Int,
        slopeType: Int,
        fb: Int
    )
    // function calls used to get the feedback data from jni
    external fun getPEQDataFromJNI(peqIndex: Int): FloatArray
    /**
     * Like getPEQDataFromJNI, this takes only a PEQ index and returns a FloatArray whose length is
     * set by native code.
     */
    external fun getPEQParamFromJNI(peqIndex: Int): FloatArray
    external fun getCurveDataFromJNI(curveType: Int, bufType: Int): FloatArray
    external fun getHeadroomGainValueFromJNI(): Float
    /**
     * Returns a plain Int computed natively. Kotlin does no range checks on the three frequencies
     * or on the threshold.
     */
    external fun runMicFreqBandCheck(
        channelCount: Int,
        rawSweep: List<Float>,
        sampleRate: Int,
        lowFrequency: Float,
        middleFrequency: Float,
        highFrequency: Float,
        threshold: Float
    ): Int
    external fun roomFixClear()
    companion object {
        //JNI compiled library
        init {
            // The companion's init block runs when NativeLib is first initialized, so the library
            // is loaded before any external method can run. If the library cannot be found,
            // loadLibrary throws UnsatisfiedLinkError.
            System.loadLibrary("roomfixprolib")
        }
    }
}
