package app.audio

/**
 * Pairs a band's response curve with one parameter set; both fields are reassignable.
 */
data class PeqConfig(var curveData: CurveData, var param: PeqParams)
