/*
 * Tracks which subwoofer features the app should offer, as boolean flags plus a default power
 * mode. A new instance and reset put the flags into their defaults, while applyFeatures replaces
 * them wholesale: everything is cleared first, then only the listed features are switched on.
 * Outside code can read tuningSupported, peqExtendSupported, powerMode, firmwareUpdateSupported
 * and autoRoomCorrectionSupported, and can write only the last; the other flags show up only in
 * toString.
 */
package com.melrerex.svs.model

class SystemFeatureSettings {

    var tuningSupported: Boolean = true
        private set
    private var removeTurningExtend: Boolean = false
    private var removeDisplayOnOff: Boolean = false
    private var removeDisplayLock: Boolean = false
    private var displaySupported: Boolean = true
    private var timeoutSupported: Boolean = true
    private var brightnessSupported: Boolean = true

    var peqExtendSupported: Boolean = true
        private set
    private var btLockSupported: Boolean = true
    var powerMode: TAPSystemPowerMode = TAPSystemPowerMode.ALWAYS_ON
        private set

    /**
     * Publicly writable, but the next reset or applyFeatures call overwrites whatever a caller
     * set.
     */
    var autoRoomCorrectionSupported: Boolean = true
    var firmwareUpdateSupported: Boolean = false
        private set
    private var otaRestoreSupported: Boolean = false
    private var featureTypes: Set<TAPSystemFeatureType> = TAPSystemFeatureType.defaultFeatures()

    /**
     * A fresh instance starts from the same values reset restores.
     */
    init {
        reset()
    }

    /**
     * Turns every flag off and powerMode back to ALWAYS_ON but leaves featureTypes untouched,
     * because applyFeatures assigns it just before calling this.
     */
    private fun clearAll() {
        tuningSupported = false
        displaySupported = false
        timeoutSupported = false
        brightnessSupported = false

        firmwareUpdateSupported = false
        autoRoomCorrectionSupported = false

        btLockSupported = false
        peqExtendSupported = false
        removeDisplayLock = false
        removeDisplayOnOff = false
        removeTurningExtend = false
        powerMode = TAPSystemPowerMode.ALWAYS_ON
        otaRestoreSupported = false
    }

    /**
     * Sets the flags directly rather than through applyFeatures, so they need not match what
     * applyFeatures would derive from the default set stored here. Firmware update and OTA restore
     * stay off, while the other supports are on.
     */
    fun reset() {
        tuningSupported = true
        displaySupported = true
        timeoutSupported = true
        brightnessSupported = true

        firmwareUpdateSupported = false
        autoRoomCorrectionSupported = true

        peqExtendSupported = true
        btLockSupported = true
        removeDisplayLock = false
        removeDisplayOnOff = false
        removeTurningExtend = false
        powerMode = TAPSystemPowerMode.ALWAYS_ON
        otaRestoreSupported = false
        featureTypes = TAPSystemFeatureType.defaultFeatures()
    }

    /**
     * clearAll must run before the loop so that any feature missing from the set ends up off. An
     * empty set leaves all flags false and powerMode ALWAYS_ON; a set of just TUNING and PEQ5
     * turns on tuning and PEQ extend and nothing else.
     */
    fun applyFeatures(featureTypes: Set<TAPSystemFeatureType>) {
        this.featureTypes = featureTypes
        clearAll()
        for (type in featureTypes) {
            when (type) {

                TAPSystemFeatureType.DISPLAY -> {
                    displaySupported = true
                }

                TAPSystemFeatureType.TIMEOUT -> {
                    timeoutSupported = true
                }

                TAPSystemFeatureType.TUNING -> {
                    tuningSupported = true
                }

                TAPSystemFeatureType.BRIGHTNESS -> {
                    brightnessSupported = true
                }

                TAPSystemFeatureType.AUTO_ROOM_CORRECTION -> {
                    autoRoomCorrectionSupported = true
                }

                TAPSystemFeatureType.BLUETOOTH_LOCK -> {
                    btLockSupported = true
                }

                // Any one of the three PEQ features turns on PEQ extend.
                TAPSystemFeatureType.PEQ4, TAPSystemFeatureType.PEQ5, TAPSystemFeatureType.PEQ6 -> {
                    peqExtendSupported = true
                }

                TAPSystemFeatureType.REMOVE_DISPLAY_LOCK -> {
                    removeDisplayLock = true
                }

                TAPSystemFeatureType.REMOVE_DISPLAY_ONOFF -> {
                    removeDisplayOnOff = true
                }

                TAPSystemFeatureType.REMOVE_TURNING_EXTEND -> {
                    removeTurningExtend = true
                }

                // Only this feature moves the default power mode away from ALWAYS_ON.
                TAPSystemFeatureType.SHOULD_DISPLAY_POWER_MODE_AUTO_DEFAULT -> {
                    powerMode = TAPSystemPowerMode.AUTO_STANDBY
                }

                TAPSystemFeatureType.SHOULD_DISPLAY_FIRMWARE_UPDATE -> {
                    firmwareUpdateSupported = true
                }

                TAPSystemFeatureType.SUPPORT_FIRMWARE_UPDATE_RESTORE -> {
                    otaRestoreSupported = true
                }

                else -> {}
            }
        }
    }

    /**
     * The three remove flags print under Support labels, so true there means the matching REMOVE
     * feature was in the set.
     */
    override fun toString(): String {
        return "TAPSystemFeatureSettings<\n"
                .plus("\tSupport Port Tuning: ${tuningSupported}, \n")
                .plus("\tSupport Display: ${displaySupported}, \n")
                .plus("\tSupport Timeout: ${timeoutSupported}, \n")
                .plus("\tSupport Brightness: ${brightnessSupported}, \n")
                .plus("\tSupport Auto Room Correction: ${autoRoomCorrectionSupported}, \n")
                .plus("\tSupport PEQ Extend: ${peqExtendSupported}, \n")
                .plus("\tSupport BT Lock: ${btLockSupported}, \n")
                .plus("\tSupport Display Lock: ${removeDisplayLock}, \n")
                .plus("\tSupport Display OnOff: ${removeDisplayOnOff}, \n")
                .plus("\tSupport Port Tuning Extend: ${removeTurningExtend}, \n")
                .plus("\tDefault Power Mode: ${this.powerMode.displayName}, \n")
                .plus("\tSupport OTA Restore: ${otaRestoreSupported}, \n")
                .plus("\tSupport OTA: ${firmwareUpdateSupported} \n")
                .plus(">")
    }
}
