package com.melrerex.svs.utils

import app.audio.CurvePoint
import java.io.Serializable

/**
 * Serializable copy of a CurvePoint's freq and value. fromCurvePoint and toCurvePoint copy both
 * fields directly, so a point converted there and back keeps the same frequency and value.
 */
data class SerializableCurvePoint (val freq: Float, val value: Float): Serializable {
    companion object {
        fun fromCurvePoint (curvePoint: CurvePoint): SerializableCurvePoint {
            return SerializableCurvePoint(curvePoint.freq, curvePoint.value)
        }

        fun toCurvePoint (serializablePoint: SerializableCurvePoint): CurvePoint {
            return CurvePoint(serializablePoint.freq, serializablePoint.value)
        }
    }
}
