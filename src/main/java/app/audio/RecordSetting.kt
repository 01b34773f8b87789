/*
 * Groups recording device, sample rate, encoding, channel count and audio source; the device may
 * be null.
 */
package app.audio

import android.media.AudioDeviceInfo

data class RecordSetting(
    var recordDevice: AudioDeviceInfo?,
    var sampleRate: Int,
    var encoding: Int,
    var channelCount: Int,
    var audioSource: Int,
)
