package com.melrerex.svs.utils

import java.io.Serializable

/**
 * Ties a cached room EQ result and its serializable curves to a mac string.
 */
data class RoomEQCacheItem(val mac: String, val roomEQCache: RoomEQCache, val roomEQCurve: SerializableRoomEQCurve) : Serializable
