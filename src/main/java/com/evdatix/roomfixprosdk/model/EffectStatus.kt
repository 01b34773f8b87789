package com.evdatix.roomfixprosdk.model

/**
 * There are no explicit codes, so reordering changes the ordinal of every entry.
 */
enum class EffectStatus {
    /** Indicates that the effect is enabled and inserted at the end of the audio effect chain for the audio session. **/
    ENABLED,

    /** Indicates that the effect is disabled and cannot be turned on for the audio session. **/
    DISABLED,

    /** Indicates that the effect is not supported. **/
    NOT_SUPPORTED
}
