/*
 * Ties each calibration-related curve kind to its folder name string.
 */
package com.melrerex.svs.model.dorrelin

enum class DorreLinCurveType(val folderName: String) {
    CALIBRATION("calibrationCurve"),
    NF_REF("NFRefCurve"),
    LIMIT("limitCurve")
}
