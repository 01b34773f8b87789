package dorrelin

import com.evdatix.roomfixprosdk.model.SweepType
import kotlin.math.pow
import kotlin.math.round

class AutoRoomCorrectionTone (
    private val sweepType: SweepType,
    private val startFrequency: Double, // Hz
    private val endFrequency: Double,   // Hz
    private val toneSteps: Double,
    private val toneCycle: Double,      // Number of cycles
    private val samplingRate: Double    // samples per second
) {

    // Increment step of the sweep tone, in decimal
    val increment: Double = ToneCalculator.computeIncrement(
        sweepType, startFrequency, endFrequency, toneSteps
    )

    // Duration of the sweep wave plus a 500 ms lag, the unit is ms
    val sampleCount: Int = ToneCalculator.computeSampleCount(
        sweepType, startFrequency, endFrequency, toneCycle, toneSteps, samplingRate
    )

    // Duration in seconds
    val duration: Double = sampleCount / 1000.0

    constructor(
        isLinear: Boolean,
        startFrequency: Double,
        endFrequency: Double,
        toneSteps: Double,
        toneCycle: Double,
        samplingRate: Double
    ) : this(
        if (isLinear) SweepType.LINEAR else SweepType.LOG,
        startFrequency, endFrequency, toneSteps, toneCycle, samplingRate
    )

    fun toBytes(): ByteArray {
        return ToneCalculator.incrementToBytes(sweepType, increment)
    }



    /**
     * Computation logic of sweep tone parameters.
     */
    companion object ToneCalculator {

        /**
         * Compute the increment step of the sweep tone.
         * @param type SweepType.LOG or SweepType.LINEAR
         */
        fun computeIncrement(
            type: SweepType, startFrequency: Double, endFrequency: Double, toneSteps: Double
        ): Double {
            return when (type) {
                SweepType.LOG -> {
                    (endFrequency / startFrequency).pow(1.0 / (toneSteps - 1))
                }
                SweepType.LINEAR -> {
                    (endFrequency - startFrequency) / (toneSteps - 1) * 209715.0 / 100
                }
            }
        }

        /**
         * Convert double [increment] to byte array.
         * Note: scaling factor of linear sweep (209715 / 100) has been multiplied into [increment]'s initial value
         *       in function [computeIncrement]. So, no need to multiply scaling factor here.
         */
        fun incrementToBytes(type: SweepType, increment: Double): ByteArray {
            return when (type) {
                SweepType.LOG -> {
                    // Convert increment to corresponding hex representation: 8.24
                    val hex8 = toHex8((increment * 2.0.pow(24)).toInt())
                    // Convert hex to byte array & return
                    hexToBytes(hex8)
                }
                SweepType.LINEAR -> {
                    // Convert increment to hex representation without shifting
                    val hex8 = toHex8(increment.toInt())
                    // Convert hex to byte array & return
                    hexToBytes(hex8)
                }
            }
        }

        /**
         * Compute the duration in milliseconds needed for the configured sweep cycles.
         */
        fun computeSampleCount(
            type: SweepType,
            startFrequency: Double,
            endFrequency: Double,
            toneCycle: Double,
            toneSteps: Double,
            samplingRate: Double
        ): Int {
            var currFreq = startFrequency
            val step = when (type) {
                // This uses the same step as computeIncrement but without the linear scaling
                // factor, so currFreq stays in Hz.
                SweepType.LINEAR -> (endFrequency - startFrequency) / (toneSteps - 1)
                SweepType.LOG -> (endFrequency / startFrequency).pow(1.0 / (toneSteps - 1))
            }

            // Compute samples for each tone, cumulated them altogether,
            // to use it to compute the duration of the sweep wave
            var samplesCount = 0
            // The range is inclusive, so it runs toneSteps times. A fractional toneSteps is
            // truncated.
            for (i in 0..(toneSteps - 1).toInt()) {
                // The samples for one tone are its cycles times the period in samples, plus one.
                // Example: 10 cycles at 48000 Hz and 100 Hz give 4801.
                samplesCount += round(toneCycle * samplingRate / currFreq + 1).toInt()
                when (type) {
                    SweepType.LINEAR -> currFreq += step
                    SweepType.LOG -> currFreq *= step
                }
            }
            // Compute 'duration' of the sweep wave in milliseconds, and add 500 (half second) time lag.
            return (samplesCount / (samplingRate / 1000) + 500).toInt()
        }

        /**
         * Utility function to convert Int to hex string (without 0x prefix), and left-pad it with zeros
         * to at least 8 characters.
         */
        private fun toHex8(i: Int): String {
            val hex = Integer.toHexString(i)
            // Integer.toHexString yields at most 8 digits, and negative values already give all 8
            // in two's complement, so padding makes every result exactly 8 digits, i.e. 4 bytes,
            // most significant first. Example: 0x1000000 becomes "01000000".
            return (if (hex.length < 8) hex.padStart(8, '0') else hex).uppercase()
        }

        /**
         * Convert hex string to byte array. The hex string should be shown in hex digit pairs.
         */
        private fun hexToBytes(hex: String): ByteArray {
            val size = hex.length / 2
            val bytes = ByteArray(size)
            for (x in 0 until size) {
                val str = hex.substring(x * 2, x * 2 + 2)
                val value = str.toInt(16)  // base = 16 (hex)
                // toByte keeps the low 8 bits, so pairs above 7F become negative bytes.
                bytes[x] = value.toByte()
            }
            return bytes
        }


    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AutoRoomCorrectionTone) return false

        if (sweepType != other.sweepType) return false
        // compareTo treats NaN as equal to itself and 0.0 as distinct from -0.0, which matches
        // Double.hashCode.
        if (startFrequency.compareTo(other.startFrequency) != 0) return false
        if (endFrequency.compareTo(other.endFrequency) != 0) return false
        if (toneSteps.compareTo(other.toneSteps) != 0) return false
        if (toneCycle.compareTo(other.toneCycle) != 0) return false
        if (samplingRate.compareTo(other.samplingRate) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sweepType.hashCode()
        result = 31 * result + startFrequency.hashCode()
        result = 31 * result + endFrequency.hashCode()
        result = 31 * result + toneSteps.hashCode()
        result = 31 * result + toneCycle.hashCode()
        result = 31 * result + samplingRate.hashCode()
        return result
    }

    override fun toString(): String {
        // Return a string describing the configured tone
        return """
        AutoRoomCorrectionTone<
            toneType=$sweepType,
            startFrequency=$startFrequency,
            endFrequency=$endFrequency,
            toneSteps=$toneSteps,
            toneCycle=$toneCycle,
            samplingRate=$samplingRate,
            increment=$increment,
            duration=${duration}s
        >
    """.trimIndent()
    }

}
