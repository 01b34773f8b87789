/*
 * Turns each progress value from the DFU service into a popup on the fragment and, when
 * auto-testing mode is on, logs it through FirmwareUpdateManager; null values are ignored.
 */
package com.melrerex.svs

import com.melrerex.svs.utils.FirmwareUpdateManager
import kotlinx.coroutines.flow.FlowCollector

class ProgressCollector(
    private val fragment: AboutThisSubwooferFragment
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) = onProgress(value)

    private fun onProgress(progress: Int?) {
        progress?.let {
            // -1 shows the preparation popup instead of a percentage
            if (it == -1) {
                fragment.sendPopupMessage(PopupMessage.POPUP_PREPARE_UPDATE)
            } else {
                fragment.sendPopupMessage(PopupMessage.POPUP_UPDATING, it)
            }
            // Logging uses the same value as the popup, so a -1 is logged as well as being shown
            // as the preparation popup.
            val fumInstance = FirmwareUpdateManager.getInstance()
            if (fumInstance.isUpdateAllowed) {
                fumInstance.logProgress(
                    fragment.requireContext(),
                    it,
                    fragment.rssi
                )
            }
        }
    }
}
