/*
 * Keeps the last three RSSI readings in a ring buffer and judges from them whether a firmware
 * update is allowed, using either a strong or a weak signal threshold. addSample overwrites the
 * oldest slot. Until all three slots are filled, the checks report INSUFFICIENT_SAMPLES and
 * averageRssi returns -100.
 */
package com.melrerex.svs.model

class ComparedRSSI {
    // Int.MIN_VALUE marks a slot that has not received a sample yet
    private val samples: IntArray = IntArray(maxSamplesCount) { Int.MIN_VALUE }
    private var writeIndex: Int = 0

    private fun isFull(): Boolean = samples.none { it == Int.MIN_VALUE }

    /**
     * Integer division truncates toward zero. For example, -55, -56 and -58 sum to -169, which
     * averages to -56.
     */
    private fun getSampleAverage(): Int = samples.sum() / maxSamplesCount

    private fun getWeakestSample(): Int = samples.minOrNull() ?: Int.MIN_VALUE

    private fun evaluateUpdate(
        minAverage: Int,
        minWeakestSample: Int
    ): FirmwareUpdateResult {
        if (!isFull()) {
            return FirmwareUpdateResult.INSUFFICIENT_SAMPLES
        }
        val average = getSampleAverage()
        val weakestSample = getWeakestSample()
        // Both the average and the weakest reading must meet their limits. For example, under the
        // strong check, -50, -50, -62 averages -54 but fails because -62 is below -60.
        return if (average >= minAverage && weakestSample >= minWeakestSample) {
            FirmwareUpdateResult.ALLOWED
        } else {
            FirmwareUpdateResult.NOT_ALLOWED
        }
    }

    fun averageRssi(): Int {
        if (!isFull()) {
            return -100
        }

        val validSamples = samples.filter { it != Int.MIN_VALUE }
        return validSamples.sum() / validSamples.size
    }

    fun countMissing(): Int {
        return samples.count { it == Int.MIN_VALUE }
    }

    fun isAllowedStrong(): FirmwareUpdateResult {
        return evaluateUpdate(minAverage = -55, minWeakestSample = -60)
    }

    fun isAllowedWeak(): FirmwareUpdateResult {
        return evaluateUpdate(minAverage = -60, minWeakestSample = -65)
    }

    fun addSample(rssi: Int) {
        samples[writeIndex] = rssi
        // The index wraps modulo 3, so the fourth sample replaces the first.
        writeIndex = (writeIndex + 1) % maxSamplesCount
    }

    enum class FirmwareUpdateResult {
        ALLOWED,
        NOT_ALLOWED,
        INSUFFICIENT_SAMPLES
    }

    companion object {
        private const val maxSamplesCount = 3
    }
}
