/*
 * Reacts to a downloaded firmware package by logging the download status and starting the upload
 * through the DFU foreground service. When the update manager allows updates, it also logs the OTA
 * start.
 */
package com.melrerex.svs

import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.utils.DFUForegroundService
import com.melrerex.svs.utils.FirmwareUpdateManager
import app.audio3.FirmwarePackage
import analytics.AnalyticsTracker

class PackageDownloadedCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackage) -> Unit {

    override fun invoke(pkg: FirmwarePackage) {
        AnalyticsTracker.logDfuStatusInfo(
            fragment.K(),
            fragment.currentSystem,
            AboutThisSubwooferFragment.analyticsProductKey(fragment),
            AnalyticsDFUStatusCode.DOWNLOAD_PACKAGE,
            AboutThisSubwooferFragment.analyticsStep(fragment)
        )
        DFUForegroundService.startUpload(fragment.K(), fragment.currentSystem, pkg)
        // The upload has already started either way; this check gates only the OTA-start
        // analytics.
        if (FirmwareUpdateManager.getInstance().isUpdateAllowed()) {
            FirmwareUpdateManager.getInstance().logOtaStart(fragment.K(), AboutThisSubwooferFragment.analyticsStep(fragment))
        }
    }
}
