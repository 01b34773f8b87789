/*
 * Handles the result of a package-info lookup by implementing the (FirmwarePackageInfo?) -> Unit
 * function type, so an instance can be passed where FirmwareUpdateUtils expects onLoaded. When
 * info is present, it stores the info on the fragment and downloads the package from its download
 * URL. On success it logs analytics, records pending release notes and starts the DFU upload
 * service. A null result or a failed download logs a download-failure event and shows the download
 * error popup.
 */
package com.melrerex.svs

import analytics.AnalyticsTracker
import app.audio3.FirmwarePackageInfo
import com.melrerex.svs.model.AnalyticsDFUFailureCode
import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.model.FirmwareUpdateReleaseNotes
import com.melrerex.svs.utils.DFUForegroundService
import com.melrerex.svs.utils.FirmwareUpdateManager

internal class OnPackageInfoCallback(private val fragment: AboutThisSubwooferFragment) : (FirmwarePackageInfo?) -> Unit {

    override fun invoke(p1: FirmwarePackageInfo?) {
        onPackageInfo(p1)
    }

    private fun onPackageInfo(packageInfo: FirmwarePackageInfo?){
        if(packageInfo != null){
            // The info is stored before the download starts, so the fragment holds it even when
            // the download fails.
            fragment.storePackageInfo(packageInfo)
            FirmwareUpdateUtils
                .downloadPackage(
                    fragment,
                    packageInfo.downloadUrl!!,
                    { pkg ->
                        AnalyticsTracker.logDfuStatusInfo(
                            fragment.context,
                            fragment.currentSystem,
                            fragment.productInfo,
                            AnalyticsDFUStatusCode.DOWNLOAD_PACKAGE,
                            fragment.attemptCount
                        )

                        // Release notes for fragment.targetVersion are set as pending before the
                        // upload service starts with the extracted package.
                        FirmwareUpdateManager.getInstance().setPendingFirmware(
                            FirmwareUpdateReleaseNotes.fromReleaseId(fragment.targetVersion)
                        )
                        DFUForegroundService.startUpload(fragment.context, fragment.currentSystem, pkg)
                        // The OTA-start event is logged only when the manager allows the update,
                        // but the upload starts either way.
                        if(FirmwareUpdateManager.getInstance().isUpdateAllowed()){
                            FirmwareUpdateManager.getInstance().logOtaStart(fragment.context, fragment.attemptCount)
                        }
                    },
                    {
                        AnalyticsTracker.logDfuFailureDetail(
                            fragment.context,
                            fragment.currentSystem,
                            fragment.productInfo,
                            AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                            fragment.attemptCount,
                            "AboutThisSubwooferFragment",
                            "startResumeFirmwareUpdate",
                            478
                        )
                        fragment.showPopup(
                            PopupMessage.POPUP_UPDATE_ERROR_MSG,
                            R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
                        )
                    } // on error
                )
        }else{
            // A null result means the lookup reported an error. It is reported the same way as a
            // failed download, differing only in the last logged argument.
            AnalyticsTracker.logDfuFailureDetail(
                fragment.context,
                fragment.currentSystem,
                fragment.productInfo,
                AnalyticsDFUFailureCode.FAIL_TO_DOWNLOAD_FIRMWARE_PACKAGE,
                fragment.attemptCount,
                "AboutThisSubwooferFragment",
                "startResumeFirmwareUpdate",
                484
            )
            fragment.showPopup(
                PopupMessage.POPUP_UPDATE_ERROR_MSG,
                R.string.about_this_subwoofer_fragment_error_msg_fail_to_download
            )
        }
    }
}
