package app.common

import android.content.Context
import android.net.Uri
import app.audio.CurvePoint
import java.io.File

/**
 * Where the app keeps its files (recordings, firmware, curve files), and reading them back.
 */
object FileStorage {
    @JvmField
    val instance: FileStorage = this

    /**
     * The app's own folder of the given Environment type on external storage, or the same name
     * under internal files when external storage is not there.
     */
    @JvmStatic
    fun getStorageDir(context: Context, dirType: String): File? =
        context.getExternalFilesDir(dirType) ?: File(context.filesDir, dirType)

    /** Deletes one recorded file; true when it is gone. */
    @JvmStatic
    fun deleteRecording(filePath: String): Boolean = File(filePath).delete()

    /**
     * Reads a curve text file: one "frequency value" pair a line, split by spaces, tabs, commas or
     * semicolons; lines that are not two numbers (headers, comments) are skipped. Null when the
     * file can't be read.
     */
    @JvmStatic
    fun readCurveFile(context: Context, uri: Uri): List<CurvePoint>? = try {
        context.contentResolver.openInputStream(uri)?.bufferedReader()?.useLines { lines ->
            lines.mapNotNullTo(ArrayList()) { line ->
                val parts = line.trim().split(Regex("[\\s,;]+"))
                val freq = parts.getOrNull(0)?.toFloatOrNull()
                val value = parts.getOrNull(1)?.toFloatOrNull()
                if (freq != null && value != null) CurvePoint(freq, value) else null
            }
        }
    } catch (e: Exception) {
        null
    }
}
