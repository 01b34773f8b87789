/*
 * Defines the power modes, each with a raw value and a display label, and converts between modes,
 * labels and raw values. nameItems and valueItems both follow declaration order, so their lists
 * line up by index. The raw values themselves are not in that order: they run 0, 2, 1.
 */
package com.melrerex.svs.model

enum class TAPSystemPowerMode(val rawValue: Int, val displayName: String) {

    AUTO_STANDBY(0, "AUTO STANDBY"),
    ALWAYS_ON(2, "ALWAYS ON"),
    TRIGGER(1, "TRIGGER"), ;

    companion object {

        @JvmStatic
        fun nameItems(defaultMode: TAPSystemPowerMode): List<String>{
            return entries.map  {

                // Only the entry passed as defaultMode gets the " (DEFAULT)" suffix.
                if (it == defaultMode) {
                    "${it.displayName} (DEFAULT)"
                } else {
                    it.displayName

                }
            }
        }

        @JvmStatic
        fun fromName(name: String): TAPSystemPowerMode? {

            // Matches by substring, so a label built by nameItems such as "TRIGGER (DEFAULT)"
            // still resolves to TRIGGER.
            val powerMode = entries.firstOrNull { name.contains(it.displayName) }

            return powerMode

        }

        @JvmStatic
        fun valueItems(): List<Int>{

            return entries.map { it.rawValue }

        }

        @JvmStatic
        fun fromRawValue(rawValue: Int): TAPSystemPowerMode? {

            return entries.firstOrNull { it.rawValue == rawValue }
        }
    }


    override fun toString(): String {
        return "TAPSystemPowerMode<rawValue=$rawValue, displayName=$displayName>"
    }

}
