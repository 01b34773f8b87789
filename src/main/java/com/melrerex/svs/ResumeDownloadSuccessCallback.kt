/*
 * Handles a downloaded package on the resume path. It logs the download status, stores the
 * package, sets the firmware name to the package's latest version, resets the update step to 0 and
 * has the DFU foreground service enter DFU mode. An exception in any of these steps is logged as a
 * download failure and shown as the download error popup.
 */
package com.melrerex.svs

import android.util.Log
import com.melrerex.svs.model.AnalyticsDFUFailureCode
import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.utils.DFUForegroundService
import app.audio3.FirmwarePackage
import analytics.AnalyticsTracker

class ResumeDownloadSuccessCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackage) -> Unit {

    override fun invoke(pkg: FirmwarePackage) {
        try {
            Log.e("Morgan", "开始ota")
            AnalyticsTracker.logDfuStatusInfo(
                fragment.K(), fragment.currentSystem, AboutThisSubwooferFragment.analyticsProductKey(fragment),
                AnalyticsDFUStatusCode.DOWNLOAD_PACKAGE, AboutThisSubwooferFragment.analyticsStep(fragment)
            )
            AboutThisSubwooferFragment.storePackage(fragment, pkg)
            AboutThisSubwooferFragment.setFirmwareName(fragment, pkg.latestVersion)
            AboutThisSubwooferFragment.setUpdateStep(fragment, 0)
            DFUForegroundService.startEnterDfu(fragment.K(), fragment.currentSystem, pkg)
        } catch (e: Exception) {
            AnalyticsTracker.logDfuFailureDetail(
                fragment.K(),
                fragment.currentSystem,
                AboutThisSubwooferFragment.analyticsProductKey(fragment),
                AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                AboutThisSubwooferFragment.analyticsStep(fragment),
                "AboutThisSubwooferFragment",
                "updateButtonActionListener",
                280
            )
            AboutThisSubwooferFragment.showPopup(fragment, PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
        }
    }
}
