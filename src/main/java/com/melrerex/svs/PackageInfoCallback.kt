/*
 * Receives the firmware package info on the normal update path. When info is present, it is
 * stored, a prepare-update popup is shown, and the package download begins, routed to
 * DownloadSuccessCallback or DownloadFailureCallback. A null result is logged and shown as a
 * download failure, with the same popup the download callbacks use.
 */
package com.melrerex.svs

import com.melrerex.svs.model.AnalyticsDFUFailureCode
import analytics.AnalyticsTracker
import app.audio3.FirmwarePackageInfo

class PackageInfoCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackageInfo?) -> Unit {

    override fun invoke(info: FirmwarePackageInfo?) {
        if (info != null) {
            fragment.setPackageInfo(info)
            fragment.sendPopupMessage(PopupMessage.POPUP_PREPARE_UPDATE)
            val url = info.downloadUrl!!
            FirmwareUpdateUtils.downloadPackage(
                fragment,
                url,
                DownloadSuccessCallback(fragment),
                DownloadFailureCallback(fragment)
            )
        } else {
            // With null info the flow ends here and no download is attempted.
            AnalyticsTracker.logDfuFailureDetail(
                fragment.requireContext(),
                fragment.system,
                fragment.getAnalyticsProduct(),
                AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                fragment.rssi,
                "AboutThisSubwooferFragment",
                "updateButtonActionListener",
                286
            )
            fragment.sendPopupMessage(PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
        }
    }
}
