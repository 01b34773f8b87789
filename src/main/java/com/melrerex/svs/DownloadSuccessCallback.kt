/*
 * Handles a downloaded firmware package on the normal update path. It records a download-status
 * analytics event, stores the package and its chunks on the fragment with progress reset, and then
 * asks the DFU foreground service to put the device into DFU mode. Any exception along the way is
 * reported the same way as a failed download.
 */
package com.melrerex.svs

import android.util.Log
import com.melrerex.svs.model.AnalyticsDFUFailureCode
import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.utils.DFUForegroundService
import app.audio3.FirmwarePackage
import analytics.AnalyticsTracker

class DownloadSuccessCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackage) -> Unit {

    override fun invoke(pkg: FirmwarePackage) {
        Log.e("Morgan", "开始otaonUpdateButtonTappedForStartUpdat")
        try {
            AnalyticsTracker.logDfuStatusInfo(
                fragment.requireContext(), fragment.system, fragment.getAnalyticsProduct(),
                AnalyticsDFUStatusCode.DOWNLOAD_PACKAGE, fragment.rssi
            )
            fragment.firmwarePackage = pkg
            fragment.packageFiles = pkg.getChunks()
            // Reset so progress reporting for this package starts from zero.
            fragment.downloadProgress = 0
            DFUForegroundService.startEnterDfu(fragment.requireContext(), fragment.system, pkg)
        } catch (e: Exception) {
            AnalyticsTracker.logDfuFailureDetail(
                fragment.requireContext(),
                fragment.system,
                fragment.getAnalyticsProduct(),
                AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                fragment.rssi,
                "AboutThisSubwooferFragment",
                "updateButtonActionListener",
                280
            )
            fragment.sendPopupMessage(PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
        }
    }
}
