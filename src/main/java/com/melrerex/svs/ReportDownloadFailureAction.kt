/*
 * Invoked as a no-argument function, it logs a package download failure with the fragment's
 * current system, product info and attempt count, then shows the download error popup.
 */
package com.melrerex.svs

import analytics.AnalyticsTracker
import com.melrerex.svs.model.AnalyticsDFUFailureCode

internal class ReportDownloadFailureAction(private val fragment: AboutThisSubwooferFragment) : () -> Unit {

    override fun invoke() {
        reportDownloadFailure()
    }

    private fun reportDownloadFailure(){
        AnalyticsTracker.logDfuFailureDetail(
            fragment.context,
            fragment.currentSystem,
            fragment.productInfo,
            AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
            fragment.attemptCount,
            "AboutThisSubwooferFragment",
            "startResumeFirmwareUpdate",
            449
        )
        fragment.showPopup(
            PopupMessage.POPUP_UPDATE_ERROR_MSG,
            R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
        )
    }
}
