package audio

/**
 * One PEQ band shown with a curve: Q, centre frequency in Hz and gain in dB. frequency and
 * bandwidth are the names the band list uses for freq and q.
 */
data class PEQParam(var q: Float, var freq: Float, var gain: Float) {
    var frequency: Float
        get() = freq
        set(value) { freq = value }
    var bandwidth: Float
        get() = q
        set(value) { q = value }
}
