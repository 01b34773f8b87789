/*
 * Extension helpers on the platform AudioDeviceInfo that map its integer type to AudioDeviceType,
 * build display names, classify microphones and render a multi-line debug description.
 */
package com.melrerex.svs.model

import android.media.AudioDeviceInfo
import com.melrerex.svs.model.dorrelin.MicrophoneType

fun AudioDeviceInfo.toAudioDeviceType(): AudioDeviceType? {
    return AudioDeviceType.findByValue(this.type)
}

/**
 * Built-in mics show the type name, with the address in parentheses when it is non-empty; all
 * other types, unrecognized ones included, show productName, or an empty string when that is null.
 */
fun AudioDeviceInfo.getDisplayName(): String {
    return when (this.toAudioDeviceType()) {
        AudioDeviceType.BUILTIN_MIC -> if (this.address.isEmpty()) {
            AudioDeviceType.BUILTIN_MIC.typeName
        } else {
            AudioDeviceType.BUILTIN_MIC.typeName + " ($address)"
        }

        else -> productName?.toString() ?: ""
    }
}

fun AudioDeviceInfo.isKnownType(): Boolean {
    return null != this.toAudioDeviceType()
}

/**
 * Only a built-in mic whose address contains bottom in any letter case counts.
 */
fun AudioDeviceInfo.isBottomMic(): Boolean {
    val micAddress = this.address
    return isBuiltinMic() && micAddress.contains("bottom", ignoreCase = true)
}

fun AudioDeviceInfo.isBuiltinMic(): Boolean {
    return this.toAudioDeviceType() == AudioDeviceType.BUILTIN_MIC
}

/**
 * Case-sensitive match on getDisplayName, so for every type except a built-in mic it tests
 * productName.
 */
fun AudioDeviceInfo.isSvsM1c1UsbAudio(): Boolean {
    return getDisplayName().contains("SVS-M1C1 USB AUDIO")
}

fun AudioDeviceInfo.describe(): String {
    return """
        AudioDeviceInfo<
            id = $id, 
            type = ${AudioDeviceType.findByValue(this.type)?.typeName ?: "UNKNOWN(${this.type})"}, 
            productName = "$productName", 
            address = "$address", 
            isSource = $isSource,
            isSink = $isSink,
            encoding = ${this.encodings.joinEncodings()},
            channelCounts = ${this.channelCounts.joinInts()},
            sampleRates = ${this.sampleRates.joinInts()}
        >
    """.trimIndent()
}

/**
 * An unrecognized encoding value appears as the text null, because toString is called on the null
 * result.
 */
private fun IntArray.joinEncodings(): String {
    return this.joinToString(" ") {
        AudioEncoding.fromValue(it)?.formatName.toString()
    }
}

private fun IntArray.joinInts(): String {
    return this.joinToString(" ") {
        "$it"
    }
}

/**
 * Unrecognized device types also map to EXTERNAL_MIC.
 */
fun AudioDeviceInfo.toMicrophoneType(): MicrophoneType {
    return if (this.isBuiltinMic()) {
        MicrophoneType.BUILTIN_MIC
    } else {
        MicrophoneType.EXTERNAL_MIC
    }
}
