/*
 * Maps each curve kind to an Int code in type and a short label in curveName. The codes run 0 to
 * 19 in declaration order, so each type equals the entry's ordinal. Reordering entries would break
 * that match while the type values stay the same.
 */
package com.evdatix.roomfixprosdk.model

/**
 * The curve type.
 * @property type The different curve type.
 */
enum class CurveType(val type: Int, val curveName: String) {
    NEAR_FIELD_SMOOTHED(0, "NF_smoothed"),
    NEAR_FIELD_UNSMOOTHED(1, "NF_unsmooth"),
    NEAR_FIELD_SMOOTHED_NO_OFFSET(2, "NF_smoothed_no_offset"),
    NEAR_FIELD_UNSMOOTHED_NO_OFFSET(3, "NF_unsmooth_no_offset"),
    FAR_FIELD_SMOOTHED(4, "FF_smoothed"),
    FAR_FIELD_UNSMOOTHED(5, "FF_unsmooth"),
    CALIBRATION(6, "CAL"),
    CALIBRATION_NO_OFFSET(7, "CAL_no_offset"),
    FAR_FIELD_CALIBRATE(8, "FFcal"),
    FAR_FIELD_CALIBRATE_NO_OFFSET(9, "FFcal_no_offset"),
    FAR_FIELD_CORRECTED(10, "FFcor"),
    FAR_FIELD_WITH_EQ_UNSMOOTHED(11, "FF_withEQ_unsmooth"),
    FAR_FIELD_WITH_EQ_SMOOTHED(12, "FF_withEQ_smoothed"),
    SWEEP_INVERSE(13, "SweepInverse"),
    EQ_SUM(14, "eqSum"),
    LIMIT(15, "Limit"),
    NEAR_FIELD_REFERENCE(16, "NFref"),
    MIC_CALIBRATION(17, "MicCalibration"),
    TARGET(18, "Target"),
    ERROR_CURVE(19, "ErrorCurve")
}
