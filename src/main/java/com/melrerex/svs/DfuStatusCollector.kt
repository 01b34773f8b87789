/*
 * Reacts to each status the DFU foreground service emits by logging analytics, moving
 * FirmwareUpdateManager's shared update step and showing popups on the fragment. After DFU entry
 * or a finished upload, it also closes the device and reconnects it later through the fragment's
 * platform manager and handler. DfuStatusCollectCoroutine feeds it from the service's status flow.
 * It owns no state of its own: it reads and writes the fragment's system, rssi and handler and the
 * FirmwareUpdateManager singleton. While auto-testing mode (isUpdateAllowed) is on, extra OTA logs
 * are written and a failed finish-upload retry restarts the update at once.
 */
package com.melrerex.svs

import analytics.AnalyticsTracker
import com.melrerex.svs.model.AnalyticsDFUFailureCode
import com.melrerex.svs.model.AnalyticsDFUStatusCode
import com.melrerex.svs.model.ComparedRSSI
import com.melrerex.svs.utils.DFUForegroundServiceStatus
import com.melrerex.svs.utils.FirmwareUpdateManager
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import kotlinx.coroutines.flow.FlowCollector

class DfuStatusCollector(private val fragment: AboutThisSubwooferFragment) : FlowCollector<DFUForegroundServiceStatus?> {
    /**
     * Each value, null included, goes to onStatus; null and any status without a branch fall to
     * the final else and are ignored.
     */
    override suspend fun emit(value: DFUForegroundServiceStatus?) {
        onStatus(value)
    }

    private suspend fun onStatus(status: DFUForegroundServiceStatus?) {
        when (status) {
            DFUForegroundServiceStatus.ENTER_DFU_MODE_SUCCESSFUL -> {
                AnalyticsTracker.logEnterDfu(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    fragment.rssi
                )
                AnalyticsTracker.logDfuStatusInfo(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.ENTER_DFU_MODE,
                    fragment.rssi
                )
                // A DFU record is added for this system and product, then the shared step moves to
                // waiting for the device to reconnect in DFU mode.
                FirmwareUpdateManager.addDfuRecord(fragment.system, fragment.getAnalyticsProduct())
                val fumInstance = FirmwareUpdateManager.getInstance()
                fumInstance.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.ENTER_DFU_MODE_WAITING_RECONNECT
                if (fumInstance.isUpdateAllowed) {
                    // Extra OTA logging happens only while auto-testing mode is on.
                    fumInstance.logOtaStart(
                        fragment.requireContext(),
                        fragment.rssi
                    )
                }
                // A new TASystem carrying only the fragment system's address and name is closed
                // and later reconnected, so the fragment's own system object is not passed to the
                // platform manager here.
                val system = TASystem()
                system.deviceAddress = fragment.system.deviceAddress
                system.deviceName = fragment.system.deviceName

                fragment.mTAPlatformManager.closeSystem(system)
                // The reconnect is posted 8 s after the close on the fragment's handler and uses
                // that same new TASystem.
                fragment.handler.postDelayed({ reconnectTaSystem(system) }, 8000L)
            }

            DFUForegroundServiceStatus.ENTER_DFU_MODE_FAILED -> {
                // The three failure branches share one shape: detailed failure analytics tagged
                // with fixed strings and a number, the subwoofer-no-response error popup, and an
                // update-error log only in auto-testing mode.
                AnalyticsTracker.logDfuFailureDetail(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUFailureCode.FAIL_TO_ENTER_DFU_MODE,
                    fragment.rssi,
                    "AboutThisSubwooferFragment",
                    "OtaStateBus.status.collect",
                    284
                )
                fragment.sendPopupMessage(
                    PopupMessage.POPUP_UPDATE_ERROR_MSG,
                    R.string.about_this_subwoofer_fragment_error_msg_subwoofer_no_response
                )
                val fumInstance = FirmwareUpdateManager.getInstance()
                if (fumInstance.isUpdateAllowed) {
                    fumInstance.logUpdateError(
                        fragment.requireContext(),
                        "Failed to enter DFU mode ",
                        fragment.rssi
                    )
                }
            }

            // Only logs analytics; the popup and the update step are left unchanged.
            DFUForegroundServiceStatus.START_UPLOAD_SUCCESSFUL -> {
                AnalyticsTracker.logDfuStatusInfo(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.START_UPLOAD,
                    fragment.rssi
                )
            }

            DFUForegroundServiceStatus.START_UPLOAD_FAILED -> {
                AnalyticsTracker.logDfuFailureDetail(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUFailureCode.FAIL_TO_START_UPLOAD,
                    fragment.rssi,
                    "AboutThisSubwooferFragment",
                    "OtaStateBus.status.collect",
                    295
                )
                fragment.sendPopupMessage(
                    PopupMessage.POPUP_UPDATE_ERROR_MSG,
                    R.string.about_this_subwoofer_fragment_error_msg_subwoofer_no_response
                )
                val fumInstance = FirmwareUpdateManager.getInstance()
                if (fumInstance.isUpdateAllowed) {
                    fumInstance.logUpdateError(
                        fragment.requireContext(),
                        "Failed to start upload",
                        fragment.rssi
                    )
                }
            }

            DFUForegroundServiceStatus.UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS -> {
                val fumInstance = FirmwareUpdateManager.getInstance()
                // Only the shared step changes here; the popup, close and reconnect wait for
                // RECEIVE_DFU_SUCCESS_NEED_CHECK.
                fumInstance.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS
            }

            DFUForegroundServiceStatus.RECEIVE_DFU_SUCCESS_NEED_CHECK -> {
                // The popup is pinned at 100 percent before the device is closed and reconnected
                // below.
                fragment.sendPopupMessage(PopupMessage.POPUP_UPDATING, 100)
                val fumInstance = FirmwareUpdateManager.getInstance()
                fumInstance.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.RECEIVE_DFU_SUCCESS_NEED_CHECK
                AnalyticsTracker.logDfuStatusInfo(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.UPLOAD_COMPLETED,
                    fragment.rssi
                )
                // As in the DFU-entry branch, a new TASystem with only address and name is used,
                // but closeSystem gets an extra false argument.
                val system = TASystem()
                system.deviceAddress = fragment.system.deviceAddress
                system.deviceName = fragment.system.deviceName
                fragment.mTAPlatformManager.closeSystem(system, false)
                // The schedule from this status is a disconnect at 1 s, a connect at 3 s and
                // fragment.finishTimeoutTask at 30 s, all counted from now on the fragment's
                // handler; nothing in this class removes the timeout task.
                fragment.handler.postDelayed({ disconnectTaSystem(system) }, 1000L)
                fragment.handler.postDelayed({ reconnectTaSystemAfterDelay(system) }, 3000L)
                fragment.handler.postDelayed(fragment.finishTimeoutTask, 30000L)
            }

            DFUForegroundServiceStatus.RETRY_FINISH_UPLOAD_COMMAND_SUCCESSFUL -> {
                // Same steps as RECEIVE_DFU_SUCCESS_NEED_CHECK: the 100 percent popup, the step
                // set to need-check, the upload-completed analytics and the 1 s, 3 s and 30 s
                // schedule.
                fragment.sendPopupMessage(PopupMessage.POPUP_UPDATING, 100)
                val fumInstance = FirmwareUpdateManager.getInstance()
                fumInstance.updateStep = FirmwareUpdateManager.STM2FirmwareUpdateStep.RECEIVE_DFU_SUCCESS_NEED_CHECK
                AnalyticsTracker.logDfuStatusInfo(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUStatusCode.UPLOAD_COMPLETED,
                    fragment.rssi
                )
                // Unlike the branch above, this uses currentSystem itself. The delayed calls read
                // fragment.system when they run, at 1 s and 3 s.
                val system = fragment.system
                fragment.mTAPlatformManager.closeSystem(system, false)
                fragment.handler.postDelayed({ disconnectCurrentSystem() }, 1000L)
                fragment.handler.postDelayed({ reconnectCurrentSystem() }, 3000L)
                fragment.handler.postDelayed(fragment.finishTimeoutTask, 30000L)
            }

            DFUForegroundServiceStatus.RETRY_FINISH_UPLOAD_COMMAND_FAILED -> {
                val fumInstance = FirmwareUpdateManager.getInstance()
                // Auto-testing and normal mode split here: the first restarts with no limit, the
                // second checks a per-device resume count and the compared RSSI.
                if (fumInstance.isUpdateAllowed) {
                    // Auto-testing mode: count the failure and restart the update right away
                    fumInstance.totalCount += 1
                    fumInstance.failureCount += 1
                    // The auto-testing counters move first, then the failure is logged with the
                    // current RSSI before the restart.
                    fumInstance.logOtaFailure(
                        fragment.requireContext(),
                        563,
                        fragment.rssi
                    )
                    fragment.startResumeFirmwareUpdate()
                } else {
                    val resumeCount = FirmwareUpdateManager.getResumeCount(fragment.system)
                    // With three or more resumes already made for this device, the interrupt popup
                    // shows and no further resume is tried; a count of 3 returns here, while a
                    // count of 2 goes on.
                    if (resumeCount >= 3) {
                        fragment.sendPopupMessage(PopupMessage.POPUP_UPDATE_INTERRUPT)
                        return
                    }
                    val resultForWeak = fragment.comparedRssi.isAllowedWeak()
                    // ALLOWED resumes and then bumps the count, so from a count of 0 at most three
                    // automatic resumes happen before the interrupt popup. INSUFFICIENT_SAMPLES
                    // and NOT_ALLOWED show the resume popup with argument 4 instead, and any other
                    // result does nothing.
                    when (resultForWeak) {
                        ComparedRSSI.FirmwareUpdateResult.ALLOWED -> {
                            fragment.startResumeFirmwareUpdate()
                            FirmwareUpdateManager.incrementResumeCount(fragment.system)
                        }

                        ComparedRSSI.FirmwareUpdateResult.INSUFFICIENT_SAMPLES,
                        ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED -> fragment.sendPopupMessage(
                            PopupMessage.POPUP_RESUME_UPDATE,
                            4
                        )

                        else -> {}
                    }
                }
            }

            DFUForegroundServiceStatus.UPLOADING_RAW_DATA_FAILED -> {
                // Same failure handling as the two failures above, with the raw-data upload
                // failure code.
                AnalyticsTracker.logDfuFailureDetail(
                    fragment.requireContext(),
                    fragment.system,
                    fragment.getAnalyticsProduct(),
                    AnalyticsDFUFailureCode.UPLOADING_RAW_DATA_FAILED,
                    fragment.rssi,
                    "AboutThisSubwooferFragment",
                    "OtaStateBus.status.collect",
                    365
                )
                fragment.sendPopupMessage(
                    PopupMessage.POPUP_UPDATE_ERROR_MSG,
                    R.string.about_this_subwoofer_fragment_error_msg_subwoofer_no_response
                )
                val fumInstance = FirmwareUpdateManager.getInstance()
                if (fumInstance.isUpdateAllowed) {
                    fumInstance.logUpdateError(
                        fragment.requireContext(),
                        "Uploading raw data failed",
                        fragment.rssi
                    )
                }
            }

            else -> {}
        }
    }

    /**
     * reconnectTaSystem and reconnectTaSystemAfterDelay both only call connect on the system they
     * are given; they differ in which branch schedules them.
     */
    private fun reconnectTaSystem(system: TASystem) = fragment.mTAPlatformManager.connect(system)

    private fun disconnectTaSystem(system: TASystem) = fragment.mTAPlatformManager.disconnect(system)

    private fun reconnectTaSystemAfterDelay(system: TASystem) = fragment.mTAPlatformManager.connect(system)

    /**
     * Used only by the retry branch, these disconnect and connect the fragment's own system object
     * rather than a new TASystem.
     */
    private fun disconnectCurrentSystem() = fragment.mTAPlatformManager.disconnect(fragment.system)

    private fun reconnectCurrentSystem() = fragment.mTAPlatformManager.connect(fragment.system)
}
