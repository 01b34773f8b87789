/*
 * Keeps a per-device list of room EQ results in app preferences, keyed by MAC address, under a
 * single preference entry. saveCache replaces any entry for the same MAC, removeCache deletes it,
 * and loadCurve turns the stored serializable curve back into a RoomEQCurve. isCached counts an
 * entry as valid only when its frequencies, boosts and Q factors match the values in AppConstants.
 * Every call reads the whole list from prefs and writes the whole list back.
 */
package com.melrerex.svs.utils

import android.content.Context
import android.util.Log
import app.common.AppConstants
import app.common.AppPrefs
import java.util.Locale

abstract class RoomEQCacheUtils {
    companion object RoomEQCacheUtil {
        private const val TAG = "RoomEQCacheUtil"
        private const val KEY_ROOM_EQ_CACHE_LIST = "roomEQCacheList"

        fun saveCache(context: Context, deviceMac: String, roomEQCache: RoomEQCache, roomEQCurve: RoomEQCurve) {
            val prefs = AppPrefs.getInstance(context)
            // The unchecked cast gives null when the stored object is absent or is not an
            // ArrayList. The element type is not checked at runtime.
            val cacheList: ArrayList<RoomEQCacheItem>? = prefs.getObject(KEY_ROOM_EQ_CACHE_LIST) as? ArrayList<RoomEQCacheItem>
            // A null or empty stored list is replaced by a fresh ArrayList, so the add below
            // always has a list to work on.
            val newCacheList = cacheList.takeIf { it?.isEmpty() == false } ?: ArrayList()

            // 仅在列表中没有相同 MAC 的项目时才添加新项目
            val itemExists = newCacheList.any { it.mac == deviceMac }
            // Only one entry per MAC is kept. The curve is stored in serializable form so the
            // whole list can be persisted with putObject.
            if (!itemExists) {
                val newItem = RoomEQCacheItem(deviceMac, roomEQCache, RoomEQCurve.toSerializable(roomEQCurve))
                newCacheList.add(newItem)
                Log.e(TAG, "缓存存储RoomEQCache")
                prefs.putObject(KEY_ROOM_EQ_CACHE_LIST, newCacheList)
            } else {
                // Removing the old entry first means the recursive call finds no match and takes
                // the add branch. The recursion therefore goes only one level deep.
                removeCache(context, deviceMac)
                saveCache(context, deviceMac, roomEQCache, roomEQCurve)
            }
        }

        fun removeCache(context: Context, deviceMac: String) {
            val prefs = AppPrefs.getInstance(context)
            val cacheList: ArrayList<RoomEQCacheItem>? = prefs.getObject(KEY_ROOM_EQ_CACHE_LIST) as? ArrayList<RoomEQCacheItem>
            // With no stored list there is nothing to remove, so nothing is written.
            val newCacheList = cacheList ?: return

            val iterator = newCacheList.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item.mac == deviceMac) {
                    iterator.remove()
                    // The list is persisted right after the first match and the method returns.
                    // Only one entry is removed, which relies on saveCache keeping MACs unique.
                    prefs.putObject(KEY_ROOM_EQ_CACHE_LIST, newCacheList)
                    Log.e(TAG, "移除缓存RoomEQCache")
                    return
                }
            }
        }

        fun loadCurve(context: Context, deviceMac: String): RoomEQCurve? {
            val prefs = AppPrefs.getInstance(context)
            val cacheList: ArrayList<RoomEQCacheItem>? = prefs.getObject(KEY_ROOM_EQ_CACHE_LIST) as? ArrayList<RoomEQCacheItem>
            // Yields null if there is no list, no entry for the MAC, or the entry has no curve.
            return cacheList?.firstOrNull { it.mac == deviceMac }?.roomEQCurve?.let { SerializableRoomEQCurve.toRoomEQCurve(it) }
        }

        /**
         * An entry counts only if all three parameter arrays equal the configured ones after each
         * value is rounded to one decimal place. For example, a cached 20.04 and a configured
         * 20.01 both become 20.0 and match. Arrays that differ in length or order never match.
         */
        fun isCached(context: Context, deviceMac: String): Boolean {
            val prefs = AppPrefs.getInstance(context)
            val cacheList: ArrayList<RoomEQCacheItem>? = prefs.getObject(KEY_ROOM_EQ_CACHE_LIST) as? ArrayList<RoomEQCacheItem>
            val item = cacheList?.firstOrNull { it.mac == deviceMac }
            if (item != null) {
                Log.e(TAG, "缓存存在: ${item.mac}")
                val cachedFreqs = item.roomEQCache.roomEQFreq
                cachedFreqs.forEach { freq -> Log.e(TAG, "Freq: $freq") }
                val configFreqs = AppConstants.roomEQFreq
                configFreqs.forEach { freq -> Log.e(TAG, "Config Freq: $freq") }
                val cachedFreqsFormatted = ArrayList<Float>()
                // Formatting with Locale.US forces a dot as the decimal separator. A locale that
                // uses a comma would make toFloat throw.
                cachedFreqs.forEach { freq -> cachedFreqsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat())
                }
                val configFreqsFormatted =ArrayList<Float>()
                configFreqs.forEach { freq -> configFreqsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat()) }
                // 判断格式化后的值是否相同
                val freqEqual = cachedFreqsFormatted.toFloatArray().contentEquals(configFreqsFormatted.toFloatArray())

                // The checks run in order: frequencies, then boosts, then Q factors. The first
                // mismatch returns false without checking the rest.
                if (!freqEqual){
                    return false
                }else{
                    val cachedBoost = item.roomEQCache.roomEQBoost
                    val configBoosts = AppConstants.roomEQBoost
                    val cachedBoostsFormatted = ArrayList<Float>()
                    cachedBoost.forEach { freq ->  cachedBoostsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat()) }
                    val configBoostsFormatted = ArrayList<Float>()
                    configBoosts.forEach { freq ->  configBoostsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat()) }
                    // 判断格式化后的值是否相同
                    val boostEqual = cachedBoostsFormatted.toFloatArray().contentEquals(configBoostsFormatted.toFloatArray())
                    if (!boostEqual){
                        return false
                    }else{
                        val cachedQfactor= item.roomEQCache.roomEQQFactor
                        val configQfactor= AppConstants.roomEQQFactor
                        val cachedQfactorsFormatted = ArrayList<Float>()
                        cachedQfactor.forEach { freq ->  cachedQfactorsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat()) }

                        val configQfactorsFormatted = ArrayList<Float>()
                        configQfactor.forEach { freq ->  configQfactorsFormatted.add(String.format(Locale.US, "%.1f", freq).toFloat()) }

                        // 判断格式化后的值是否相同
                        val qfactorEqual = cachedQfactorsFormatted.toFloatArray().contentEquals(configQfactorsFormatted.toFloatArray())
                        if (!qfactorEqual){
                            return false
                        }else{
                            return true
                        }

                    }

                }
            } else {
                return false
            }
        }
    }
}
