package com.evdatix.roomfixprosdk.model

/**
 * This carries no values; only the name or ordinal identifies an effect, so adding new entries at
 * the end keeps existing ordinals stable.
 */
enum class EffectType {
    /** A noise suppressor is companded to remove background noise from captured audio. */
    NOISE_SUPPRESSOR,
    /** Automatic Gain Control(AGC). */
    AUTOMATIC_GAIN_CONTROL,
    /** Acoustic echo cancelation. */
    ACOUSTIC_ECHO_CANCELER,
    /** Audio effect implementing an n-band parametric equalizer. */
    EQUALIZER,
    /** Audio effect to boost or amplify low frequencies of the sound. */
    BASS_BOOST,
    /** Audio effect to simulate surround sound. */
    VIRTUALIZER,
    /** This effect replicates the sound characteristic of some reverb environments. */
    PRESET_REVERB,
    /** This effect adds a customizable reverberation, musically
     *  based on the characteristics of the environment. */
    ENVIRONMENTAL_REVERB,
    /** Loudness Enhancer Effect. */
    LOUDNESS_ENHANCER
}
