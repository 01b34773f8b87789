package com.melrerex.svs.utils

import app.common.MeasureCurve
import java.io.Serializable

/**
 * Pairs the ffCalCurve and ffCorCurve measurement lists. toSerializable converts each element
 * through SerializableMeasureCurve.fromMeasureCurve into a SerializableRoomEQCurve, keeping order
 * and count, so empty lists stay empty.
 */
data class RoomEQCurve(val ffCalCurve: ArrayList<MeasureCurve>, val ffCorCurve: ArrayList<MeasureCurve>) : Serializable {
    companion object {
        fun toSerializable (roomEQCurve: RoomEQCurve): SerializableRoomEQCurve {
            val serializedFFcalCurves = ArrayList(roomEQCurve.ffCalCurve.map {SerializableMeasureCurve.fromMeasureCurve(it)})
            val serializedFFcorCurves = ArrayList(roomEQCurve.ffCorCurve.map {SerializableMeasureCurve.fromMeasureCurve(it)})

            return SerializableRoomEQCurve(serializedFFcalCurves, serializedFFcorCurves)
        }
    }
}
