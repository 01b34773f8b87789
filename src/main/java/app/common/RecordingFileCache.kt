/*
 * Reads and clears per-device lists of recording file names. They are kept as JSON array strings,
 * keyed by device address, in a cache built on the context's cache directory.
 */
package app.common

import android.content.Context
import android.util.Log
import org.json.JSONArray

/**
 *
 * @description 录音文件缓存管理
 */
class RecordingFileCache(context: Context?) {

    private val cache = AppPrefs.get(context?.cacheDir)

    /**

     * 清除指定设备的缓存

     */
    fun clearDeviceCache(deviceAddress: String) {
        cache.remove(deviceAddress)
        Log.d("RecordingFileCache", "已清除设备 $deviceAddress 的录音文件缓存")
    }

    /**

     * 获取录音文件列表

     */
    fun getRecordingFiles(deviceAddress: String): List<String>? {
        // A missing entry gives null, while a stored empty array gives an empty list; stored text
        // that is not a JSON array makes JSONArray throw.
        return cache.getAsString(deviceAddress)?.let { jsonString ->
            val jsonArray = JSONArray(jsonString)
            val files = mutableListOf<String>()
            for (i in 0 until jsonArray.length()) {
                files.add(jsonArray.getString(i))
            }
            files

        }
    }

}
