/*
 * Receives package info on the resume path. When info is present, it is stored and its download
 * URL is handed to the download helper with the resume success and failure callbacks. Null info is
 * logged as a firmware-download failure tagged with startResumeFirmwareUpdate and shown as the
 * download error popup.
 */
package com.melrerex.svs

import com.melrerex.svs.model.AnalyticsDFUFailureCode
import analytics.AnalyticsTracker
import app.audio3.FirmwarePackageInfo
import kotlinx.coroutines.CoroutineScope

class ResumePackageInfoCallback(
    private val scope: CoroutineScope,
    private val fragment: AboutThisSubwooferFragment
) : (FirmwarePackageInfo?) -> Unit {

    override fun invoke(info: FirmwarePackageInfo?) {
        if (info != null) {
            AboutThisSubwooferFragment.setPackageInfo(fragment, info)
            val url = info.downloadUrl!!
            FirmwareUpdateUtils.downloadPackage(
                fragment,
                url,
                ResumeDownloadSuccessCallback(fragment),
                ResumeDownloadFailureCallback(fragment)
            )
        } else {
            // Unlike the other failure reports in these callbacks, the call-site name recorded
            // here is startResumeFirmwareUpdate.
            AnalyticsTracker.logDfuFailureDetail(
                fragment.K(),
                fragment.currentSystem,
                AboutThisSubwooferFragment.analyticsProductKey(fragment),
                AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                AboutThisSubwooferFragment.analyticsStep(fragment),
                "AboutThisSubwooferFragment",
                "startResumeFirmwareUpdate",
                455
            )
            AboutThisSubwooferFragment.showPopup(fragment, PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
        }
    }
}
