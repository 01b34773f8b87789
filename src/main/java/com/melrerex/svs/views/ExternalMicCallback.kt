/*
 * Serves as a (name, device) callback for external microphone selection. Only a device passing
 * isExternalMic is taken: it becomes the fragment's selected input, with EXTERNAL_MIC set in
 * AppConstants and on the fragment, and then measurement proceeds. Any other device is ignored
 * without feedback.
 */
package com.melrerex.svs.views

import android.media.AudioDeviceInfo
import app.common.AppConstants
import com.melrerex.svs.model.dorrelin.MicrophoneType
import com.melrerex.svs.model.isExternalMic

class ExternalMicCallback(private val fragment: DorreLinMainFragment) :
    (String, AudioDeviceInfo) -> Unit {
    override fun invoke(deviceName: String, audioInfo: AudioDeviceInfo) {
        onExternalMicSelected(deviceName, audioInfo)
    }

    private fun onExternalMicSelected(deviceName: String, audioInfo: AudioDeviceInfo) {
        if (audioInfo.isExternalMic()) {
            fragment.setSelectedAudioDevice(audioInfo)
            fragment.setMicName(deviceName)
            AppConstants.microphoneType = MicrophoneType.EXTERNAL_MIC
            fragment.setMicrophoneType(MicrophoneType.EXTERNAL_MIC)
            fragment.setExternalMicFlag(true)
            // The device, type, flag and step limit are all set before proceedMeasurement runs.
            fragment.setMaxSteps(6)
            fragment.proceedMeasurement()
        }
    }
}
