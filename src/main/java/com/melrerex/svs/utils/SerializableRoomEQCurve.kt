/*
 * Serializable form of a room EQ curve pair, holding the calibration and correction lists as
 * SerializableMeasureCurve items. toRoomEQCurve rebuilds a RoomEQCurve from it, and loadCurve uses
 * this after reading the cache.
 */
package com.melrerex.svs.utils

import app.common.MeasureCurve
import java.io.Serializable

data class SerializableRoomEQCurve(val ffCalCurve: ArrayList<SerializableMeasureCurve>, val ffCorCurve: ArrayList<SerializableMeasureCurve>) :
    Serializable {
    companion object RoomEQCurveConverter {
        fun toRoomEQCurve(serializableRoomEQCurve: SerializableRoomEQCurve): RoomEQCurve {
            // Each list is mapped item by item into a new ArrayList, so the returned curve does
            // not hold the serializable lists themselves. Element order is kept.
            val newFfCalCurve: ArrayList<MeasureCurve> = ArrayList(serializableRoomEQCurve.ffCalCurve.map { SerializableMeasureCurve.toMeasureCurve(it) })
            val newFfCorCurve: ArrayList<MeasureCurve> = ArrayList(serializableRoomEQCurve.ffCorCurve.map { SerializableMeasureCurve.toMeasureCurve(it) })
            return RoomEQCurve(newFfCalCurve, newFfCorCurve)
        }
    }
}
