package com.evdatix.roomfixprosdk.model

/**
 * The EQ coefficients type.
 */
internal enum class PEQType {
    /**
     * PEQ_ALL is the last entry and covers both treble and bass.
     */
    PEQ_TREBLE,
    PEQ_BASS,
    PEQ_ALL
}
