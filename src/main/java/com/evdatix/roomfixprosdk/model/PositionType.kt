/*
 * Distinguishes a near-field position from a far-field one, with no attached data.
 */
package com.evdatix.roomfixprosdk.model

enum class PositionType {
    NEAR_FIELD,
    FAR_FIELD
}
