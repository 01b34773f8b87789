/*
 * Lists octave smoothing fractions. Each display string, such as "1/3", is derived from the raw
 * value, and strings can be resolved back to options.
 */
package com.melrerex.svs.model

enum class OctaveSmoothOption(val rawValue: Int) {
    ONE(1),
    ONE_HALF(2),
    ONE_THIRD(3),
    ONE_SIXTH(6),
    ONE_TWELFTH(12),
    ONE_TWENTY_FOURTH(24),
    ONE_FORTY_EIGHTH(48);

    val description: String = "1/$rawValue"

    companion object {
        val descriptions: List<String> = entries.map { it.description }

        /**
         * Falls back to defaultOption for any string that matches no option, for example "1/4".
         */
        fun fromDescription(description: String, defaultOption: OctaveSmoothOption): OctaveSmoothOption =
            findByDescription(description) ?: defaultOption

        fun findByDescription(description: String): OctaveSmoothOption? =
            entries.firstOrNull { it.description == description }
    }
}
