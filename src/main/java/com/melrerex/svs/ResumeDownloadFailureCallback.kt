/*
 * Handles a failed download on the resume path. It logs a firmware-download failure analytics
 * event with the fragment's current system and analytics step, then shows the download-failed
 * error popup, matching DownloadFailureCallback but going through the fragment's static helpers.
 */
package com.melrerex.svs

import com.melrerex.svs.model.AnalyticsDFUFailureCode
import analytics.AnalyticsTracker

class ResumeDownloadFailureCallback(private val fragment: AboutThisSubwooferFragment) : () -> Unit {

    override fun invoke() {
        AnalyticsTracker.logDfuFailureDetail(
            fragment.K(),
            fragment.currentSystem,
            AboutThisSubwooferFragment.analyticsProductKey(fragment),
            AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
            AboutThisSubwooferFragment.analyticsStep(fragment),
            "AboutThisSubwooferFragment",
            "updateButtonActionListener",
            286
        )
        AboutThisSubwooferFragment.showPopup(fragment, PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
    }
}
