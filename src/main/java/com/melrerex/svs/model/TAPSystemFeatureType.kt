/*
 * Lists the device features and converts between them and integer ids. The 21 entries from DISPLAY
 * through PEQ6 use their ordinal as id, and the six entries from REMOVE_DISPLAY_LOCK on use
 * negative ids starting at -128. A property response map is parsed by parseFeatureList into id
 * strings, which are turned into ints and then into entries by fromRawValue. Ids that do not parse
 * or match no entry are dropped.
 */
package com.melrerex.svs.model

import android.util.Log
import com.tellefen.tymappplatform.utils.TAPropertyType

enum class TAPSystemFeatureType {

    DISPLAY, TIMEOUT, STANDBY,
    LOW_PASS, HIGH_PASS,
    PEQ1, PEQ2, PEQ3,
    ROOM_GAIN_COMPENSATION, PHASE, POLARITY, TUNING,

    VOLUME, PRESET_NAME,BRIGHTNESS,
    FIRMWARE_UPDATE, AUTO_ROOM_CORRECTION,
    BLUETOOTH_LOCK,
    PEQ4,PEQ5,PEQ6,
    REMOVE_DISPLAY_LOCK,
    REMOVE_DISPLAY_ONOFF,
    REMOVE_TURNING_EXTEND,
    SHOULD_DISPLAY_POWER_MODE_AUTO_DEFAULT,
    SHOULD_DISPLAY_FIRMWARE_UPDATE,
    SUPPORT_FIRMWARE_UPDATE_RESTORE;

    fun rawValue(): Int {

        if(ordinal < REMOVE_DISPLAY_LOCK.ordinal) {
            return ordinal

        } else {

            // REMOVE_DISPLAY_LOCK gives 21 - 21 - 128 = -128, and SUPPORT_FIRMWARE_UPDATE_RESTORE
            // gives 26 - 21 - 128 = -123, so these ids never collide with 0 to 20. Inserting or
            // reordering entries shifts every id after that point.
            return ordinal - REMOVE_DISPLAY_LOCK.ordinal - 128
        }
    }

    override fun toString(): String {
        val name = super.toString()
        val rawValue = rawValue()
        return "TAPSystemFeatureType<name=${name}, rawValue=${rawValue}>"
    }

    companion object {

        @JvmStatic
        fun defaultFeatures(): Set<TAPSystemFeatureType>{

            // Keeps only the 21 entries whose id is their ordinal and leaves out all the
            // negative-id entries.
            val feature = entries.filter {

                it.ordinal < REMOVE_DISPLAY_LOCK.ordinal

            }.toList().toSet()

            return feature

        }



        @JvmStatic
        fun availableFeatures(featIds: List<String>): Set<TAPSystemFeatureType> {

            Log.e("TAPSystemFeatureType","availableFeatures -> ${featIds}")

            // Strings that are not plain integers are skipped: "3", "x", "-128" gives [3, -128].
            val rawValues = featIds.mapNotNull {
                val rawValue = it.toIntOrNull()

                return@mapNotNull rawValue
            }

            // Ids with no matching entry are dropped, and duplicates collapse in the set: ids 3,
            // 99, 3 give {LOW_PASS}.
            val fs = rawValues.mapNotNull {
                val feature = fromRawValue(it)
                return@mapNotNull feature
            }.toSet()

            return fs
        }

        @JvmStatic
        fun availableFeatures(response: Map<TAPropertyType, Any>): Set<TAPSystemFeatureType> {
            // Returns an empty set when the Feature value is missing, is not a String, or parses
            // to null.
            val featureResponse = response[TAPropertyType.Feature] as? String ?: return emptySet()
            val featureIds = parseFeatureList(featureResponse) ?: return emptySet()
            return availableFeatures(featureIds)
        }

        /**
         * Uses only the text after the first semicolon, and later semicolons stay in that text.
         * For example, "x;1,2,,3" gives ["1", "2", "3"], while "x;" or a string with no semicolon
         * gives null.
         */
        private fun parseFeatureList(input: String): List<String>? {
            // 在第一个分号处分割字符串
            val parts = input.split(";", limit = 2)
            // 确保有足够的部分并且第二部分存在
            if (parts.size < 2 || parts[1].isEmpty()) return null
            // 按逗号分割并去除空白，没有剩余项时返回 null
            return parts[1].split(",").filter { it.isNotBlank() }.ifEmpty { null }
        }

        fun fromRawValue(rawValue: Int): TAPSystemFeatureType? {
            // Calls rawValue() for each entry. Ids in the gap, such as 21, match nothing and
            // return null.
            return TAPSystemFeatureType.entries.firstOrNull { it.rawValue() == rawValue }
        }
    }
}
