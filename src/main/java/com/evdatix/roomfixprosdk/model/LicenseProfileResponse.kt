package com.evdatix.roomfixprosdk.model

import com.squareup.moshi.Json

/**
 * Property names can change freely; the Json names are fixed strings. expireDate is kept as an
 * unparsed String.
 */
data class LicenseProfileResponse(
    @Json(name = "client_duration") val clientDuration: Int,
    @Json(name = "expire_date") val expireDate: String,
    @Json(name = "product_list") val productList: List<Product>
)
