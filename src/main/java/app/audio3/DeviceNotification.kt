/*
 * Pairs an isPlugin flag with an AudioDeviceInfo. Two notifications are equal only when both the
 * flag and the device are equal, and the hash mixes the two in that same order.
 */
package app.audio3

import android.media.AudioDeviceInfo

class DeviceNotification(
    private val isPlugin: Boolean,
    private val device: AudioDeviceInfo,
) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DeviceNotification) return false

        if (isPlugin != other.isPlugin) return false
        if (device != other.device) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (isPlugin) 1 else 0
        result = 31 * result + device.hashCode()
        return result
    }

    override fun toString(): String {
        return "DeviceNotification(isPlugin=$isPlugin, device=$device)"
    }

}
