/*
 * Sweep output: per-step frequency increment, total length in samples, and the samples.
 */
package app.audio

data class SigmaDSPResult(
    val increment: Float,
    val duration: Float,
    val sweep: List<Float>
)
