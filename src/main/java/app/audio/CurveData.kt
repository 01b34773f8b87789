/*
 * Pairs a name with a curve of CurvePoint values; both are reassignable.
 */
package app.audio

data class CurveData(
    var name: String,
    var curve: List<CurvePoint>
)
