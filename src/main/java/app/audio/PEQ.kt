package app.audio

/**
 * Pairs a PeqParams curve with one parameter set; both fields are reassignable.
 */
data class PEQ(var curveData: CurveData<PeqParams>, var param: PeqParams)
