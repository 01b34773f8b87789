/*
 * Serializable copy of the freq, gain and q of a PEQParam, with converters in both directions so
 * that filter parameters can be stored through Java serialization.
 */
package com.melrerex.svs.utils

import audio.PEQParam
import java.io.Serializable

data class SerializablePEQParam(val freq: Float, val gain: Float, val q: Float) : Serializable {
    companion object PEQParamConverter {
        fun fromPEQParam(peqParam: PEQParam): SerializablePEQParam {
            return SerializablePEQParam(peqParam.freq, peqParam.gain, peqParam.q)
        }

        fun toPEQParam(serializablePEQParam: SerializablePEQParam): PEQParam {
            // PEQParam's constructor is given the values in the order q, freq, gain.
            return PEQParam(serializablePEQParam.q, serializablePEQParam.freq, serializablePEQParam.gain)
        }
    }
}
