/*
 * Three room correction curve kinds, each paired with a fixed folder name string.
 */
package com.melrerex.svs.model.arc

enum class RoomCorrectionCurveType(val folderName: String) {
  CALIBRATION(folderName = "calibrationCurve"),
  NF_REF(folderName = "NFRefCurve"),
  LIMIT(folderName = "limitCurve"),
}
