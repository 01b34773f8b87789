package com.melrerex.svs.utils

import app.audio.CurvePoint
import app.common.MeasureCurve
import java.io.Serializable

/**
 * Serializable form of a MeasureCurve: its name, its points converted one by one through
 * SerializableCurvePoint, and its influence as an optional SerializablePEQParam. fromMeasureCurve
 * and toMeasureCurve mirror each other, so point order and count are kept in both directions. A
 * null influence becomes a null inf and turns back into a null influence.
 */
data class SerializableMeasureCurve (val name: String, val curve: List<SerializableCurvePoint>, val inf: SerializablePEQParam? = null): Serializable {
    companion object {
        fun fromMeasureCurve (measureCurve: MeasureCurve): SerializableMeasureCurve {
            val serializablePoints = measureCurve.curve.map {
                SerializableCurvePoint.fromCurvePoint(it)
            } as ArrayList

            return SerializableMeasureCurve(measureCurve.name, serializablePoints, measureCurve.influence?.let {
                SerializablePEQParam.fromPEQParam(it)})
        }

        fun toMeasureCurve (serializableCurve: SerializableMeasureCurve): MeasureCurve {
            val curvePoints = serializableCurve.curve.map {SerializableCurvePoint.toCurvePoint(it)} as ArrayList<CurvePoint>
            return MeasureCurve(serializableCurve.name, curvePoints, serializableCurve.inf?.let {SerializablePEQParam.toPEQParam(it)})
        }
    }
}
