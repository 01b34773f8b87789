/*
 * Lists the supported products, each with a raw value and nullable product, email and server
 * names. UNKNOWN_PRODUCT has -1 and null names. fromProductName resolves a name string by exact
 * match on productName, with one extra alias, and falls back to UNKNOWN_PRODUCT.
 * shouldDelayedSendLoadPresetCommand checks membership in a fixed private set. toString prints the
 * three names, or a fixed label for the unknown entry.
 */
package com.melrerex.svs.model

enum class TAPSystemProductType(
    val rawValue: Int, val productName: String?,
    val emailName: String?,
    val serverName: String?

) {

    SVS_SB_16_ULTRA(0, "SVS16_ULTRA_SB", "SVS SB16-Ultra", "SB16"),
    SVS_PB_16_ULTRA(1, "SVS16_ULTRA_PB", "SVS PB16-Ultra", "PB16"),

    SVS_SB_3000(2, "SVS SB3000", "SVS SB-3000", "SB3000"),
    SVS_PB_3000(3, "SVS PB3000", "SVS PB-3000", "PB3000"),
    SVS_PC_3000(4, "SVS PC3000", "SVS PC-3000", "PC3000"),

    SVS_3K_MICRO(5, "SVS 3KMICRO", "SVS 3000 Micro", "3KMICRO"),

    SVS_3K_INWALL(6, "SVS3K INWALL", "SVS 3000 In-Wall", "3KINWALL"),

    SVS_SB_4000(7, "SVS_SB_4K", "SVS SB-4000", "SB4K"),
    SVS_PB_4000(8, "SVS_PB_4K", "SVS PB-4000", "PB4K"),
    SVS_PC_4000(9, "SVS_PC_4K", "SVS PC-4000", "PC4K"),

    SVS_SB_2000_PRO(10, "SVS SB2100", "SVS SB-2000 Pro", "SB2100"),
    SVS_PB_2000_PRO(11, "SVS PB2100", "SVS PB-2000 Pro", "PB2100"),
    SVS_PC_2000_PRO(12, "SVS PC2100", "SVS PC-2000 Pro", "PC2100"),

    SVS_SB_13_ULTRA(13, "SVS13_ULTRA_SB", "SVS SB13-Ultra", "SB13"),
    SVS_PB_13_ULTRA(14, "SVS13_ULTRA_PB", "SVS PB13-Ultra", "PB13"),
    SVS_PC_13_ULTRA(15, "SVS13_ULTRA_PC", "SVS PC13-Ultra", "PC13"),

    SVS_SB_1000_PRO(16, "SVS SB1100", "SVS SB-1000 Pro", "SB1000_PRO"),
    SVS_PB_1000_PRO(17, "SVS PB1100", "SVS PB-1000 Pro", "PB1000_PRO"),

    SVS_PB_12_PLUS(18, "SVS_PB12_PLUS", "SVS PB12-Plus", "PB12_PLUS"),
    SVS_PC_12_PLUS(19, "SVS_PC12_PLUS", "SVS PC12-Plus", "PC12_PLUS"),

    SVS_SB_17_ULTRA(20, "SVS17_ULTRA_SB", "SVS SB17-Ultra", "SB17ULTRA"),
    SVS_PB_17_ULTRA(21, "SVS17_ULTRA_PB", "SVS PB17-Ultra", "PB17ULTRA"),

    SVS_SB_5000(22, "SVS5000_ULTRA_SB", "SVS SB-5000", "SB5000"),
    SVS_PB_5000(23, "SVS5000_ULTRA_PB", "SVS PB-5000", "PB5000"),

    SVS_SB_3000_REVOLUTION(24, "SVS3K_RE_SB", "SVS SB-3000 Revolution", "SB3000_RE"),
    SVS_PB_3000_REVOLUTION(25, "SVS3K_RE_PB", "SVS PB-3000 Revolution","PB3000_RE"),

    SVS_3K_MICRO_REVOLUTION(26, "SVS3K_MICRO_RE", "SVS 3000 Micro Revolution","3KMICRO_RE"),

    UNKNOWN_PRODUCT(-1, null, null,null), ;

    fun shouldDelayedSendLoadPresetCommand(): Boolean {

        // True only for the nine types in the set below, such as SVS_PB_3000, and false for
        // UNKNOWN_PRODUCT and every other entry.
        return shouldDelayedSendLoadPresetCommandProducts.contains(this)
    }

    companion object {

        fun fromProductName(productName: String): TAPSystemProductType {

            // The comparison is exact and case-sensitive. UNKNOWN_PRODUCT's null productName never
            // equals the non-null argument, so that entry is reached only through the fallback
            // below.
            val productType = entries.find {
                it.productName == productName
            } ?: run {

                // "SVS3000_REVOLUTION" matches no productName and maps to SVS_SB_3000_REVOLUTION,
                // not the PB variant. Any other unmatched name gives UNKNOWN_PRODUCT.
                when (productName) {

                    "SVS3000_REVOLUTION" -> {

                        SVS_SB_3000_REVOLUTION
                    }

                    else -> {
                        UNKNOWN_PRODUCT
                    }
                }
            }

            return productType
        }

        /**
         * Enum entries are constructed before companion properties, so this set holds the nine
         * entries rather than nulls.
         */
        private val shouldDelayedSendLoadPresetCommandProducts = setOf(

            TAPSystemProductType.SVS_SB_3000, TAPSystemProductType.SVS_PB_3000, TAPSystemProductType.SVS_PC_3000,

            TAPSystemProductType.SVS_SB_2000_PRO, TAPSystemProductType.SVS_PB_2000_PRO, TAPSystemProductType.SVS_PC_2000_PRO,

            TAPSystemProductType.SVS_SB_1000_PRO, TAPSystemProductType.SVS_PB_1000_PRO,

            TAPSystemProductType.SVS_3K_INWALL
        )
    }

    override fun toString(): String {

        // UNKNOWN_PRODUCT gets a fixed string so that its null names are not printed.
        return when (this) {

            UNKNOWN_PRODUCT -> {

                "TAPSystemProductType<UNKNOWN_PRODUCT>"
            }

            else -> {
                "TAPSystemProductType<productName: $productName, emailName: $emailName, serverName: $serverName>"
            }
        }
    }

}
