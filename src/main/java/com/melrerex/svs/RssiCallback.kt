package com.melrerex.svs

import com.melrerex.svs.utils.FirmwareUpdateManager
import com.melrerex.svs.utils.TAPlatformManager

class RssiCallback(private val fragment: AboutThisSubwooferFragment) : TAPlatformManager.Callback<Int> {

    override fun onResult(rssi: Int) {
        // The sample is recorded before the proxy check, so the average keeps updating even when
        // the proxy is off.
        AboutThisSubwooferFragment.rssiMonitor(fragment).addSample(rssi)
        AboutThisSubwooferFragment.setLastRssi(fragment, rssi)
        if (!FirmwareUpdateManager.isBleProxyEnabled()) {
            return
        }
        val avg = AboutThisSubwooferFragment.rssiMonitor(fragment).averageRssi()
        // Hysteresis: set at or below -85, cleared again at or above -70
        if (avg <= -85) {
            AboutThisSubwooferFragment.setUpdateAllowed(fragment, true)
        }
        // The flag is cleared only while an update is in progress. Between -85 and -70 it stays as
        // it was.
        if (AboutThisSubwooferFragment.isUpdateInProgress(fragment)) {
            if (avg >= -70) {
                AboutThisSubwooferFragment.setUpdateAllowed(fragment, false)
            }
        }
    }

    override fun onError() {}
}
