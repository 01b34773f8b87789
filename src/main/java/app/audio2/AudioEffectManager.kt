/*
 * Creates Android audio effects for one audio session at a time and publishes each effect's state
 * through a LiveData. initEffects releases the effects of any earlier, different session. It then
 * builds the three pre-processing effects through their factories and the known platform-reported
 * effect types. disableEffects, releaseSession and releaseAll each change the shared effect map
 * and then post a freshly built status. Every map key ends with an underscore plus the session id,
 * and all per-session lookups rely on that suffix.
 */
package app.audio2

import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import app.audio.AudioEffectsStatus

import com.evdatix.roomfixprosdk.model.EffectStatus

class AudioEffectManager {
    private val TAG = "AudioEffectManager"
    /**
     * Keys have the form name_sessionId, such as "AGC_7". Matching on the suffix "_7" finds
     * "Equalizer_7" but not "Equalizer_17", because the underscore is part of the suffix.
     */
    private val effects = mutableMapOf<String, AudioEffect>()

    // Session whose effects were initialized last
    private var currentSession: Int? = null

    /**
     * postValue hands the update to the main thread, so status can be published from any thread.
     * Observers only see the latest value posted.
     */
    private val mutableStatus = MutableLiveData<AudioEffectsStatus>()
    val status: LiveData<AudioEffectsStatus> = mutableStatus

    /**
     * Returns early only when this session is current and still has at least one effect. If the
     * earlier build produced no effects, or they were released, calling again with the same id
     * rebuilds.
     */
    fun initEffects(sessionId: Int) {
        Log.d(TAG, "Initializing audio effects for session $sessionId")

        // If same session already initialized, skip rebuilding
        if (currentSession == sessionId && hasSessionEffects(sessionId)) {
            Log.d(TAG, "Session $sessionId already initialized, skipping")
            return
        }

        // Release previous session (if different)
        currentSession?.let { prev ->
            if (prev != sessionId) {
                releaseSession(prev)
            }
        }

        // The session is recorded before any effect is created. A session whose effects all fail
        // still becomes current, and its status is still posted.
        currentSession = sessionId

        // Detect all effects that exist on this device
        val available = AudioEffect.queryEffects()

        // Pre-processing effects created through their factory methods
        if (NoiseSuppressor.isAvailable()) {
            // A creation failure is logged and skipped, so one broken effect does not stop the
            // remaining ones from being built.
            try {
                // The factory can return null, and only a non-null result is stored.
                NoiseSuppressor.create(sessionId)?.let { effects["NoiseSuppressor_$sessionId"] = it }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to create NoiseSuppressor", e)
            }
        }
        if (AutomaticGainControl.isAvailable()) {
            try {
                AutomaticGainControl.create(sessionId)?.let { effects["AGC_$sessionId"] = it }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to create AGC", e)
            }
        }
        if (AcousticEchoCanceler.isAvailable()) {
            try {
                AcousticEchoCanceler.create(sessionId)?.let { effects["AEC_$sessionId"] = it }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to create AEC", e)
            }
        }

        // Create the known effect types reported by the platform for this session.
        available.forEach { descriptor ->
            try {
                val effect: AudioEffect
                val nameHint: String

                // The descriptor type is compared with the platform's type constants. The
                // constructors receive priority 0 and the session id.
                when (descriptor.type) {
                    AudioEffect.EFFECT_TYPE_EQUALIZER -> {
                        effect = Equalizer(0, sessionId)
                        nameHint = "Equalizer"
                    }

                    AudioEffect.EFFECT_TYPE_BASS_BOOST -> {
                        effect = BassBoost(0, sessionId)
                        nameHint = "BassBoost"
                    }

                    AudioEffect.EFFECT_TYPE_VIRTUALIZER -> {
                        effect = Virtualizer(0, sessionId)
                        nameHint = "Virtualizer"
                    }

                    AudioEffect.EFFECT_TYPE_PRESET_REVERB -> {
                        effect = PresetReverb(0, sessionId)
                        nameHint = "PresetReverb"
                    }

                    AudioEffect.EFFECT_TYPE_ENV_REVERB -> {
                        effect = EnvironmentalReverb(0, sessionId)
                        nameHint = "EnvironmentalReverb"
                    }

                    AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER -> {
                        // LoudnessEnhancer's constructor takes only the session id, without a
                        // priority.
                        effect = LoudnessEnhancer(sessionId)
                        nameHint = "LoudnessEnhancer"
                    }

                    else -> {
                        // Other effect types are skipped
                        return@forEach
                    }
                }

                // put returns any effect already stored under the same key, and that effect is
                // released so it is not leaked. For example, two reported descriptors of the
                // equalizer type leave only the later one in the map.
                effects.put("${nameHint}_$sessionId", effect)?.release()
                Log.d(TAG, "$nameHint created for session $sessionId")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to create (Type: ${descriptor.type}) for session $sessionId", e)
            }
        }

        // Posted even when nothing was created, in which case every field reads NOT_SUPPORTED.
        publishStatus(sessionId)
        // The count covers every entry in the map, not only those for this session.
        Log.d(TAG, "Initialized ${effects.size} effects")
    }

    /**
     * Without existing effects for the session, this call only initializes them. In that branch it
     * does not set any effect to disabled.
     */
    fun disableEffects(sessionId: Int) {
        Log.d(TAG, "Disabling all DSP effects for session $sessionId")
        if (hasSessionEffects(sessionId)) {
            disableSessionEffects(sessionId)
        } else {
            // If not yet initialized for this session, initialize now to have consistent state
            initEffects(sessionId)
        }
    }

    /**
     * currentSession is kept, so the status posted afterwards reports NOT_SUPPORTED for every
     * effect of that session. A later initEffects call with the same id rebuilds, because the map
     * is now empty.
     */
    fun releaseAll() {
        effects.values.forEach {
            try {
                it.release()
            } catch (e: Exception) {
                Log.w(TAG, "Failed to release effect", e)
            }
        }
        effects.clear()
        Log.d(TAG, "All audio effects released")
        currentSession?.let { publishStatus(it) }
    }

    private fun publishStatus(sessionId: Int) {
        mutableStatus.postValue(buildStatus(sessionId))
    }

    /**
     * Reads the map and returns the result without posting it.
     */
    fun buildStatus(sessionId: Int): AudioEffectsStatus {
        return AudioEffectsStatus(
            sessionId = sessionId,
            noiseSuppressor = getEffectStatus("NoiseSuppressor_$sessionId"),
            automaticGainControl = getEffectStatus("AGC_$sessionId"),
            acousticEchoCanceler = getEffectStatus("AEC_$sessionId"),
            equalizer = getEffectStatus("Equalizer_$sessionId"),
            bassBoost = getEffectStatus("BassBoost_$sessionId"),
            virtualizer = getEffectStatus("Virtualizer_$sessionId"),
            presetReverb = getEffectStatus("PresetReverb_$sessionId"),
            environmentalReverb = getEffectStatus("EnvironmentalReverb_$sessionId"),
            loudnessEnhancer = getEffectStatus("LoudnessEnhancer_$sessionId")
        )
    }

    private fun disableSessionEffects(sessionId: Int) {
        effects.forEach { (key, effect) ->
            if (key.endsWith("_$sessionId")) {
                // Disabled effects stay in the map, so their status reads DISABLED rather than
                // NOT_SUPPORTED.
                effect.enabled = false
                Log.d(TAG, "$key disabled")
            }
        }
        publishStatus(sessionId)
    }

    fun releaseSession(sessionId: Int) {
        // The keys are copied into a list first, so the map is not modified while its key set is
        // being iterated.
        val toRemove = effects.keys.filter { it.endsWith("_$sessionId") }
        toRemove.forEach { key ->
            effects[key]?.let { effect ->
                try {
                    effect.release()
                    Log.d(TAG, "$key released")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to release $key", e)
                }
            }
            // The entry is removed even when release threw.
            effects.remove(key)
        }
        publishStatus(sessionId)
    }

    private fun hasSessionEffects(sessionId: Int): Boolean {
        return effects.keys.any { it.endsWith("_$sessionId") }
    }

    /**
     * A missing key covers an effect the device lacks, one that failed to create, and one already
     * released.
     */
    private fun getEffectStatus(key: String): EffectStatus {
        return effects[key]?.let { effect ->
            if (effect.enabled) EffectStatus.ENABLED else EffectStatus.DISABLED
        } ?: EffectStatus.NOT_SUPPORTED
    }
}
