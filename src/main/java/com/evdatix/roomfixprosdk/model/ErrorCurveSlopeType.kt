package com.evdatix.roomfixprosdk.model

/**
 * The error curve slope type.
 * @property type The different error curve slope type.
 */
enum class ErrorCurveSlopeType(val type: Int) {
    /**
     * Each INV entry's type is its non-inverted counterpart's type plus 5, e.g.
     * SLOPE_6DB_PER_OCTAVE 2 and SLOPE_INV_6DB_PER_OCTAVE 7.
     */
    FLAT(0),
    SLOPE_3DB_PER_OCTAVE(1),
    SLOPE_6DB_PER_OCTAVE(2),
    SLOPE_12DB_PER_OCTAVE(3),
    SLOPE_18DB_PER_OCTAVE(4),
    SLOPE_24DB_PER_OCTAVE(5),
    SLOPE_INV_3DB_PER_OCTAVE(6),
    SLOPE_INV_6DB_PER_OCTAVE(7),
    SLOPE_INV_12DB_PER_OCTAVE(8),
    SLOPE_INV_18DB_PER_OCTAVE(9),
    SLOPE_INV_24DB_PER_OCTAVE(10)
}
