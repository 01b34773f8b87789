/*
 * Holds a Gson-parsed list of devices that may not take firmware updates, and checks the running
 * phone against it using its Build values.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class EchoFirmwareUpdateNotAllowDevices(
    @SerializedName("firmware_update_not_allow_devices")
    private val devices: List<EchoFirmwareUpdateDeviceInfo>,
) {

    fun matchesCurrentDevice(): Boolean {
        val brand = android.os.Build.BRAND
        val manufacturer = android.os.Build.MANUFACTURER
        val model = android.os.Build.MODEL

        // An entry matches when its brand or its manufacturer equals the phone's and its model is
        // also equal; the comparisons are exact and case-sensitive.
        return devices.any { device ->
            (device.brand == brand || device.manufacturer == manufacturer) && device.model == model
        }
    }

    fun isUpdateAllowed(): Boolean {
        // An empty list would also give true through matchesCurrentDevice, because any on an empty
        // list is false.
        if (devices.isEmpty()) {
            return true
        }
        // If the device matches a not-allowed device, update is not allowed
        return !matchesCurrentDevice()
    }
}
