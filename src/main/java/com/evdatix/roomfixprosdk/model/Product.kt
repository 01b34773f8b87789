package com.evdatix.roomfixprosdk.model

import n5.a_2

/**
 * Entries are the elements of LicenseProfileResponse.productList; the a_2 names stay fixed if the
 * properties are renamed.
 */
internal data class Product(
    @a_2(name = "product_name") val productName: String,
    @a_2(name = "product_type") val productType: String,
    @a_2(name = "customer_name") val customerName: String
)
