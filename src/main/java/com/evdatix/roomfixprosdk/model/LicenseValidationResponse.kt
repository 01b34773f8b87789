package com.evdatix.roomfixprosdk.model

import com.squareup.moshi.Json

/**
 * Data Class for Validation SDK KEY Result.
 * @property isAvailable If the key is valid.
 */
data class LicenseValidationResponse(
    @Json(name = "is_available") val isAvailable: Boolean
)
