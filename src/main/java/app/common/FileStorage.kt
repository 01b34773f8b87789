package app.common

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.TypedValue
import app.audio.CurvePoint
import com.melrerex.svs.R
import java.io.File
import java.io.IOException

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

    /** The curves folder, set by copyBundledCurves. */
    private var curveDir: File? = null

    /** Copies the curve text files bundled in res/raw into the app's Documents folder, the curves folder. */
    @JvmStatic
    fun copyBundledCurves(context: Context) {
        val dir = getStorageDir(context, Environment.DIRECTORY_DOCUMENTS)!!.apply { mkdirs() }
        curveDir = dir
        for (field in R.raw::class.java.fields) {
            val id = field.getInt(null)
            val path = TypedValue().also { context.resources.getValue(id, it, true) }.string.toString()
            if (path.endsWith(".txt")) context.resources.openRawResource(id).use { input ->
                File(dir, path.substringAfterLast('/')).outputStream().use { input.copyTo(it) }
            }
        }
    }

    /** Writes each curve as "frequency,value" lines to <name>.csv in the curves folder. */
    @JvmStatic
    @Throws(IOException::class)
    fun exportCurveCsv(curves: List<MeasureCurve>) {
        val dir = curveDir ?: throw IOException("no curves folder yet")
        curves.forEach { c -> File(dir, c.name + ".csv").writeText(c.curve.joinToString("\n", postfix = "\n") { "${it.freq},${it.value}" }) }
    }
}
