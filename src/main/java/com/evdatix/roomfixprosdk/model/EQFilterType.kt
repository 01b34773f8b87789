package com.evdatix.roomfixprosdk.model

/**
 * The Filter Type.
 */
enum class EQFilterType(val type: Int) {
    /**
     * The explicit types equal the ordinals, but they stay fixed if the entries are reordered.
     */
    PEAK(0),
    PARAMETRIC(1),
}
