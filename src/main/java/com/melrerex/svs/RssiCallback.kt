/*
 * Feeds each RSSI reading into the fragment's samples and current value. Only when the BLE proxy
 * is enabled does it update the weak-signal flag from the sample average.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.FirmwareUpdateManager
import com.melrerex.svs.utils.TAPlatformManager

class RssiCallback(private val fragment: AboutThisSubwooferFragment) : TAPlatformManager.Callback<Int> {

    override fun onResult(rssi: Int) {
        fragment.comparedRssi.addSample(rssi)
        fragment.rssi = rssi
        if (!FirmwareUpdateManager.isBleProxyEnabled()) {
            return
        }
        val avg = fragment.comparedRssi.averageRssi()
        // Hysteresis: set at or below -85, cleared again at or above -70
        if (avg <= -85) {
            fragment.weakSignal = true
        }
        // For example, an average of -90 sets the flag, -75 keeps it set, and -70 clears it.
        if (fragment.weakSignal) {
            if (avg >= -70) {
                fragment.weakSignal = false
            }
        }
    }

    /**
     * Failures leave rssi and the flag unchanged.
     */
    override fun onFailure() {}
}
