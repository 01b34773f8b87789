/*
 * Inputs to generate(): frequency range, sample rate, step count, cycles per step, sweep type.
 */
package app.audio

import com.evdatix.roomfixprosdk.model.SweepType

data class SigmaDSPSetting(
    val startFreq: Int,
    val endFreq: Int,
    val sampleRate: Int,
    val step: Int,
    val cycle: Int,
    val sweepType: SweepType
)
