package com.evdatix.roomfixprosdk.model

/**
 * Enum represents the different octave smooth types.
 *
 * @property type The type of the octave smooth.
 * @property displayText The string of the octave smooth.
 */
internal enum class OctaveSmoothOption(val type: Int, val displayText: String) {
    /**
     * type is the denominator shown in displayText, e.g. SIXTH is 6 and "1/6"; a larger type means
     * narrower smoothing.
     */
    FULL(1, "1/1"),
    HALF(2, "1/2"),
    THIRD(3, "1/3"),
    SIXTH(6, "1/6"),
    TWELFTH(12, "1/12"),
    TWENTY_FOURTH(24, "1/24"),
    FORTY_EIGHTH(48, "1/48");

    companion object {
        /**
         * FULL (1/1) is the widest smoothing listed.
         */
        private val DEFAULT = FULL
    }
}
