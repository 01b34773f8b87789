/*
 * Records, for one audio session, whether each of nine audio effects is supported and its state.
 * Any effect not passed in defaults to NOT_SUPPORTED.
 */
package app.audio

import com.evdatix.roomfixprosdk.model.EffectStatus

/**
 * The timestamp defaults to wall-clock milliseconds at construction, so copy() keeps the original
 * time unless a new one is passed.
 */
data class AudioEffectsStatus(
    val sessionId: Int,
    val noiseSuppressor: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val automaticGainControl: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val acousticEchoCanceler: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val equalizer: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val bassBoost: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val virtualizer: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val presetReverb: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val environmentalReverb: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val loudnessEnhancer: EffectStatus = EffectStatus.NOT_SUPPORTED,
    val timestamp: Long = System.currentTimeMillis()
)
