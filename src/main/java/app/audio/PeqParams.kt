package app.audio

/**
 * The parameters of one PEQ band as the native room-fix library returns them
 * (getPEQParamFromJNI indices 0..2): level is the centre frequency in Hz, offset the boost in dB
 * and gain the Q factor, the same three values the device keeps per band.
 */
data class PeqParams(var level: Float, var offset: Float, var gain: Float)
