package com.evdatix.roomfixprosdk.model

import n5.a_2

/**
 * Property names can change freely; the a_2 names are fixed strings. expireDate is kept as an
 * unparsed String.
 */
internal data class LicenseProfileResponse(
    @a_2(name = "client_duration") val clientDuration: Int,
    @a_2(name = "expire_date") val expireDate: String,
    @a_2(name = "product_list") val productList: List<Product>
)
