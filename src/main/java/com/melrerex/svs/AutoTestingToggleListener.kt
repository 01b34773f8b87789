/*
 * When the user confirms the dialog, toggles the shared FirmwareUpdateManager update-allowed flag,
 * refreshes the fragment's firmware info and shows a toast naming the new mode; any other choice
 * does nothing.
 */
package com.melrerex.svs

import android.widget.Toast
import com.melrerex.svs.utils.FirmwareUpdateManager

class AutoTestingToggleListener(
    private val fragment: AboutThisSubwooferFragment
) : (DialogChoice) -> Unit {
    override fun invoke(result: DialogChoice) = onDialogResult(result)

    private fun onDialogResult(result: DialogChoice) {
        if (result == DialogChoice.CONFIRM) {
            val fum = FirmwareUpdateManager.instance
            fum.setUpdateAllowed(!fum.isUpdateAllowed)
            fragment.setFirmwareInfo(fragment.getFirmwareInfo())

            // The flag is read again after the toggle, so the toast names the mode now in effect.
            val statusText = if (fum.isUpdateAllowed) {
                "Auto-Testing Mode Enabled"
            } else {
                "Auto-Testing Mode Disabled"
            }
            Toast.makeText(fragment.requireContext(), statusText, Toast.LENGTH_LONG).show()
        }
    }
}
