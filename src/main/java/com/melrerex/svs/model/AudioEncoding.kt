/*
 * Pairs audio encoding codes with display names and resolves a numeric code back to its constant.
 */
package com.melrerex.svs.model

enum class AudioEncoding(val rawValue: Int, val formatName: String) {
    ENCODING_INVALID(0, "ENCODING INVALID"),
    ENCODING_DEFAULT(1, "DEFAULT"),
    ENCODING_MP3(9, "MP3"),
    ENCODING_PCM_16BIT(2, "PCM 16BIT"),
    ENCODING_PCM_8BIT(3, "PCM 8BIT"),
    ENCODING_PCM_32BIT(22, "PCM 32BIT"),
    ENCODING_PCM_FLOAT(4, "PCM FLOAT"),
    ENCODING_AC3(5, "AC3"),
    ENCODING_E_AC3(6, "ENCODING_E_AC3"),
    ENCODING_DTS(7, "DTS"),
    ENCODING_DTS_HD(8, "DTS HD"),
    ENCODING_IEC61937(13, "ENCODING_IEC61937"),
    ENCODING_DOLBY_TRUEHD(14, "ENCODING_DOLBY_TRUEHD"),
    ENCODING_DOLBY_MAT(19, "ENCODING_DOLBY_MAT"),
    ENCODING_AAC_LC(10, "ENCODING_AAC_LC"),
    ENCODING_AAC_HE_V1(11, "ENCODING_AAC_HE_V1"),
    ENCODING_AAC_HE_V2(12, "ENCODING_AAC_HE_V2"),
    ENCODING_AAC_ELD(15, "ENCODING_AAC_ELD"),
    ENCODING_AAC_XHE(16, "ENCODING_AAC_XHE");

    companion object {
        /**
         * The map is built once, on the first lookup. associateBy would keep the last entry for a
         * repeated key, but every rawValue here is distinct.
         */
        private val valueMap: Map<Int, AudioEncoding> by lazy {
            entries.associateBy { it.rawValue }
        }

        /**
         * Returns null for unlisted codes, for example 17.
         */
        fun fromValue(value: Int): AudioEncoding? = valueMap[value]
    }
}
