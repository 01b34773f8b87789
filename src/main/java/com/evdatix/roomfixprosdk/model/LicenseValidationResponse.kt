package com.evdatix.roomfixprosdk.model

import n5.a_2

/**
 * Data Class for Validation SDK KEY Result.
 * @property isAvailable If the key is valid.
 */
internal data class LicenseValidationResponse(
    @a_2(name = "is_available") val isAvailable: Boolean
)
