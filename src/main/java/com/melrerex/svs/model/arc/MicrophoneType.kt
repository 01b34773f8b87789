/*
 * Two microphone kinds, each with a boolean shortcut that checks by identity whether a value is
 * that constant.
 */
package com.melrerex.svs.model.arc

enum class MicrophoneType {
  BUILTIN_MIC,
  EXTERNAL_MIC;

  val isBuiltinMic: Boolean get() = this === BUILTIN_MIC
  val isExternalMic: Boolean get() = this === EXTERNAL_MIC

  companion object
}
