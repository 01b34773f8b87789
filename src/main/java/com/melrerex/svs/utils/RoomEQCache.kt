package com.melrerex.svs.utils

import java.io.Serializable

/**
 * Holds room EQ frequency, boost and Q-factor arrays in serializable form.
 */
data class RoomEQCache(val roomEQFreq: FloatArray, val roomEQBoost: FloatArray, val roomEQQFactor: FloatArray) : Serializable
