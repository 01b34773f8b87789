/*
 * Maps port tuning raw values to named options with display text and a short explanation. Any
 * unmatched value resolves to NOT_SUPPORT, and so does any value when the shared config reports
 * tuning as unsupported. The no-argument fromGlobalConfig reads two values from the app constants
 * and passes them to the two-argument overload, which then resolves the value through
 * fromRawValue.
 */
package com.melrerex.svs.model

import app.common.AppConstants as GlobalConfig

enum class PortTuning(val rawValue: Int, val displayName: String, val explain: String) {
    STANDARD(20, "STANDARD (DEFAULT)", "All ports open"),
    EXTENDED(16, "EXTENDED", "One port plugged"),
    SEALED(12, "SEALED", "All ports plugged"),
    NOT_SUPPORT(0, "NOT SUPPORT", "NOT SUPPORT"),
    ;

    override fun toString(): String {
        return "PortTuning<name=$name, rawValue=$rawValue>"
    }

    companion object {

        @JvmStatic
        fun fromRawValue(rawValue: Int): PortTuning {
            // A linear search over entries: 16 gives EXTENDED, while 0, 18 or any other unlisted
            // value gives NOT_SUPPORT.
            return PortTuning.entries.find { it.rawValue == rawValue } ?: NOT_SUPPORT
        }

        @JvmStatic
        fun fromGlobalConfig(): PortTuning = fromGlobalConfig(GlobalConfig.dorreLinSettings.tuningSupported, GlobalConfig.tuning)

        @JvmStatic
        fun fromGlobalConfig(hasDorreLinSettings: Boolean, tuning: Int): PortTuning {
            // tuning is read as a port tuning raw value, and only when auto EQ settings are
            // enabled.
            return if (hasDorreLinSettings) fromRawValue(tuning) else NOT_SUPPORT
        }

        @JvmStatic
        fun availablePortTunings(isDual: Boolean): List<PortTuning> {
            // Always drops NOT_SUPPORT, and drops EXTENDED only when isDual is true. Declaration
            // order is kept, so dual gives [STANDARD, SEALED] and single gives [STANDARD,
            // EXTENDED, SEALED].
            val portTunings = entries.filterNot { it == NOT_SUPPORT }.filterNot {
                return@filterNot isDual && it == EXTENDED
            }
            return portTunings
        }
    }
}
