/*
 * Handles a failed firmware package download by logging a failure analytics event with the
 * fragment's system and signal strength, then showing the download-failed error popup.
 */
package com.melrerex.svs

import com.melrerex.svs.model.AnalyticsDFUFailureCode
import analytics.AnalyticsTracker

class DownloadFailureCallback(private val fragment: AboutThisSubwooferFragment) : () -> Unit {

    override fun invoke() {
        AnalyticsTracker.logDfuFailureDetail(
            fragment.context,
            fragment.system,
            fragment.getAnalyticsProduct(),
            AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
            fragment.rssi,
            "AboutThisSubwooferFragment",
            "updateButtonActionListener",
            286
        )
        // Same popup and message as the exception path in DownloadSuccessCallback.
        fragment.sendPopupMessage(PopupMessage.POPUP_UPDATE_ERROR_MSG, R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
    }
}
