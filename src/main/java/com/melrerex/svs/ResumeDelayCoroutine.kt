/*
 * Waits the given number of seconds, then resumes a firmware update only if the RSSI monitor
 * allows it; otherwise the fragment's not-allowed handling runs.
 */
package com.melrerex.svs

import com.melrerex.svs.model.ComparedRSSI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.ResumeDelayCoroutine(
    fragment: AboutThisSubwooferFragment,
    delaySeconds: Int
) {
    // Converts seconds to milliseconds as a Long, so 5 becomes 5000. Cancelling the scope during
    // the wait skips the rest.
    delay(delaySeconds * 1000L)
    if (AboutThisSubwooferFragment.rssiMonitor(fragment).isAllowedStrong() == ComparedRSSI.FirmwareUpdateResult.ALLOWED) {
        FirmwareUpdateUtils.requestPackageInfoByVersion(
            fragment,
            AboutThisSubwooferFragment.firmwareVersion(fragment),
            ResumePackageInfoCallback(this, fragment)
        )
    } else {
        AboutThisSubwooferFragment.handleUpdateNotAllowed(fragment)
    }
}
