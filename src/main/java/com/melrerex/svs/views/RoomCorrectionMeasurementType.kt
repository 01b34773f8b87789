/*
 * Lists the three measurement kinds: near field, volume adjustment and far field.
 */
package com.melrerex.svs.views

enum class RoomCorrectionMeasurementType {
    NEAR_FIELD, VOLUME_ADJUSTMENT, FAR_FIELD
}
