/*
 * Serves as a (name, device) callback for built-in microphone selection. A device passing
 * isBottomMic becomes the fragment's selected input, and BUILTIN_MIC is set both in AppConstants
 * and on the fragment. A device passing isExternalMic only resumes the measurement.
 */
package com.melrerex.svs.views

import android.media.AudioDeviceInfo
import app.common.AppConstants
import com.melrerex.svs.model.dorrelin.MicrophoneType
import com.melrerex.svs.model.isBottomMic
import com.melrerex.svs.model.isExternalMic

class BuiltInMicCallback(private val fragment: DorreLinMainFragment) :
    (String, AudioDeviceInfo) -> Unit {
    override fun invoke(deviceName: String, audioInfo: AudioDeviceInfo) {
        onBuiltInMicSelected(deviceName, audioInfo)
    }

    private fun onBuiltInMicSelected(deviceName: String, audioInfo: AudioDeviceInfo) {
        if (audioInfo.isBottomMic()) {
            fragment.setSelectedAudioDevice(audioInfo)
            fragment.setMicName(deviceName)
            AppConstants.microphoneType = MicrophoneType.BUILTIN_MIC
            fragment.setMicrophoneType(MicrophoneType.BUILTIN_MIC)
            fragment.setExternalMicFlag(false)
        }
        // This is not an else branch: both checks always run, so a device passing both is stored
        // as built-in and also resumes the measurement.
        if (audioInfo.isExternalMic()){
            fragment.resumeMeasurement()
        }
    }
}
