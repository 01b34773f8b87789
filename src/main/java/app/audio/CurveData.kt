package app.audio

/**
 * Mutable holder pairing a curve name with its points of type T.
 */
data class CurveData<T>(
    var name: String,
    var curve: List<T>
)
