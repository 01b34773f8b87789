package app.audio

/**
 * The parameters of one PEQ band as the native room-fix library returns them
 * (getPEQParamFromJNI indices 0..2): freq is the centre frequency in Hz, boost the boost in dB
 * and q the Q factor, the same three values the device keeps per band.
 */
data class PeqParams(var freq: Float, var boost: Float, var q: Float)
