/*
 * Maps a set of numeric audio device type codes to readable names, with a lookup from code to
 * constant.
 */
package com.melrerex.svs.model

enum class AudioDeviceType(val typeValue: Int, val typeName: String) {
    BLE_HEADSET(26, "BLE HEADSET"),
    BUILTIN_EARPIECE(1, "BUILTIN EARPIECE"),
    BUILTIN_SPEAKER(2, "BUILTIN SPEAKER"),
    BUILTIN_MIC(15, "BUILTIN MIC"),
    WIRED_HEADSET(3, "WIRED HEADSET"),
    WIRED_HEADPHONES(4, "WIRED HEADPHONES"),
    USB_HEADSET(22, "USB HEADSET"),
    USB_DEVICE(11, "USB DEVICE");

    companion object {
        /**
         * Does a linear search over the entries and returns null for any code not listed, such as
         * 5.
         */
        fun findByValue(value: Int): AudioDeviceType? =
            entries.find { it.typeValue == value }
    }
}
