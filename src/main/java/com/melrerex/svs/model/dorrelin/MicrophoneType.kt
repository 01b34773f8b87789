/*
 * Distinguishes built-in from external microphones and offers a boolean check for each.
 */
package com.melrerex.svs.model.dorrelin

enum class MicrophoneType {
    BUILTIN_MIC,  // Device's built-in microphone
    EXTERNAL_MIC; // External microphone

    companion object {}

    val isBuiltinMic: Boolean get() = this == BUILTIN_MIC
    val isExternalMic: Boolean get() = this == EXTERNAL_MIC
}
