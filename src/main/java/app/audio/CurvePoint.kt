package app.audio

/**
 * One point of a measured or computed curve: frequency in Hz and level in dB.
 */
data class CurvePoint(val freq: Float, val value: Float)
