package app.audio

import com.evdatix.roomfixprosdk.model.SweepType
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin

/**
 * Sweep generator.
 */
fun SigmaDSPSetting.generate(): SigmaDSPResult {
    val linear = sweepType == SweepType.LINEAR
    // Linear steps add a fixed number of hertz. Logarithmic steps multiply by a fixed ratio, e.g.
    // 20 to 20000 Hz in 4 steps gives ratio 10: 20, 200, 2000, 20000.
    val increment: Double = if (linear) {
        roundTo((endFreq - startFreq) / (step - 1.0), 6)
    } else {
        // integer ratio of end and start frequency
        roundTo((endFreq / startFreq).toDouble().pow(1.0 / (step - 1.0)), 9)
    }
    var freq = startFreq.toDouble()
    var i = 0
    // Calculate sample count
    for (j in 0 until step) {
        // Each tone lasts cycle periods plus one sample, e.g. cycle 10 at 48000 Hz and 1000 Hz
        // gives 481 samples.
        val k = round(cycle * sampleRate / freq) + 1
        i += k.toInt()
        if (linear) {
            freq += increment
        } else {
            freq *= increment
        }
    }
    // Add tail 0.5s
    val duration = i + (0.5 * sampleRate).toInt()
    // Starts zero-filled, so the tail and trimmed samples stay silent. Trimming and overlap only
    // shorten segments, so writes stay within this size.
    val sweepArray = FloatArray(duration)
    // Calculate sweep signal
    freq = startFreq.toDouble()
    var index1 = 0.0f
    var phase1 = 0.0
    for (j in 0 until step) {
        val k = round(cycle * sampleRate / freq) + 1
        var index2: Float = index1 + k.toInt()
        val i1 = index1.toInt()
        val i2 = index2.toInt()

        // Zero crossing determine
        // track the start of the last non-negative run
        var zeroIndex = 0
        for (n in i1 until i2) {
            val value: Float = sin(phase1 + 2 * PI * freq * (n - i1 + 1) / sampleRate).toFloat()
            sweepArray[n] = value
            if (zeroIndex == 0 && value >= 0.0f) {
                // first non-negative
                zeroIndex = n
            } else if (value < 0.0f) {
                // a new negative point found, reset zero finder
                zeroIndex = 0
            }
        }
        // tolerate 1e-5
        if (zeroIndex > 0 && zeroIndex < index2 - 1 && sweepArray[zeroIndex] >= 1e-05f) {
            // pick zeroIndex + 1 as zeroCrossing
            zeroIndex++
            // set sweepArray[zeroIndex ... i2) to 0
            // that will make the sweep size as (zeroIndex - i1)
            for (index in zeroIndex until i2) {
                sweepArray[index] = 0.0f
            }
            index2 = zeroIndex.toFloat()
        }
        // Carries the phase forward so the next tone starts where this one stopped.
        phase1 += 2 * PI * freq * (index2 - index1) / sampleRate
        if (linear) {
            freq += increment
        } else {
            freq *= increment
        }
        if (sin(2 * PI * freq / sampleRate) > phase1) {
            index1 = index2 - 1
            phase1 = 0.0
        } else {
            index1 = index2
        }
    }

    return SigmaDSPResult(increment.toFloat(), duration.toFloat(), sweepArray.toList())
}

private fun roundTo(value: Double, places: Int): Double {
    val scale = 10.0.pow(places.toDouble())
    // kotlin.math.round sends ties to even, so roundTo(2.5, 0) is 2.0.
    return round(value * scale) / scale
}
