package com.evdatix.roomfixprosdk.model

import com.squareup.moshi.Json

/**
 * Entries are the elements of LicenseProfileResponse.productList; the Json names stay fixed if the
 * properties are renamed.
 */
data class Product(
    @Json(name = "product_name") val productName: String,
    @Json(name = "product_type") val productType: String,
    @Json(name = "customer_name") val customerName: String
)
