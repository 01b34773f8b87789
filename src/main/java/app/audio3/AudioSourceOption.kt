/*
 * Pairs a display name with a MediaRecorder audio source value. The companion holds the set of
 * sources accepted as valid and a map from source value to the string resource used as its label.
 * Equality and hashing use both name and value.
 */
package app.audio3

import android.media.MediaRecorder
import androidx.annotation.StringRes
import com.melrerex.svs.R

class AudioSourceOption(
    val name: String,
    val value: Int,
) {
    companion object {
        /**
         * Besides the MediaRecorder constants, the set holds the literals 9999 and 9998, which
         * sourceLabels maps to the force_unprocessed and force_voice_recognition strings.
         */
        val validSources = setOf<Int>(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.CAMCORDER,
            9999,
            9998,
        )

        /**
         * The map also labels sources missing from validSources, such as VOICE_CALL and
         * VOICE_COMMUNICATION, so having a label does not make a source valid.
         */
        @StringRes
        val sourceLabels = mapOf<Int, Int>(
            MediaRecorder.AudioSource.MIC to R.string.audio_source_mic,
            MediaRecorder.AudioSource.VOICE_UPLINK to R.string.audio_source_voice_uplink,
            MediaRecorder.AudioSource.VOICE_DOWNLINK to R.string.audio_source_voice_downlink,
            MediaRecorder.AudioSource.VOICE_CALL to R.string.audio_source_voice_call,
            MediaRecorder.AudioSource.CAMCORDER to R.string.audio_source_camcorder,
            MediaRecorder.AudioSource.VOICE_RECOGNITION to R.string.audio_source_voice_recognition,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION to R.string.audio_source_voice_communication,
            MediaRecorder.AudioSource.DEFAULT to R.string.audio_source_default,
            MediaRecorder.AudioSource.UNPROCESSED to R.string.audio_source_unprocessed,
            9999 to R.string.audio_source_force_unprocessed,
            9998 to R.string.audio_source_force_voice_recognition
        )

        /**
         * Returns VOICE_RECOGNITION for both true and false.
         */
        fun getDefaultValue(isInputSupportUnprocessed: Boolean): Int =
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    }
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioSourceOption) return false

        if (name != other.name) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes name, then value, with a 31 multiplier, the same two fields that equals compares.
        var result = name.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String =
        "AudioSourceOption<name=$name, value=$value>"
}
