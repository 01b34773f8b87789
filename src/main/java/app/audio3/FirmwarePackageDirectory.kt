/*
 * Locates the per-device firmware cache folder and picks a usable firmware file from it. The path
 * is fixed when the object is built. It is a base directory chosen from the storage state,
 * followed by cache/firmware and the device address with colons turned into hyphens. Callers can
 * check whether the folder exists, delete it with everything in it, or ask for the first bin-style
 * file that FirmwarePackage accepts.
 */
package app.audio3

import android.content.Context
import android.os.Environment
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import java.io.File

class FirmwarePackageDirectory(
  private val context: Context,
  private val system: TASystem,
) {

  private val addressFolder = system.deviceAddress.replace(":", "-")
  private val pathParts = listOf("cache", "firmware", addressFolder)
  private val relativePath = pathParts.joinToString(File.separator)

  /**
   * When storage is mounted, even read-only, the app's external Documents folder is used, falling
   * back to internal files if that call returns null. The choice is made once, so later storage
   * changes do not move the path.
   */
  private val baseDir = when (Environment.getExternalStorageState()) {
    Environment.MEDIA_MOUNTED,
    Environment.MEDIA_MOUNTED_READ_ONLY,
    ->
      context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir

    else -> context.filesDir
  }

  private val packageDir = File(baseDir, relativePath)

  fun exists(): Boolean = packageDir.exists()

  fun clear(): Boolean = packageDir.deleteRecursively()

  /**
   * Returns null when the folder is missing or unreadable, because listFiles then gives null, or
   * when no file builds. Files whose FirmwarePackage constructor throws are skipped, and listFiles
   * order is unspecified.
   */
  fun listPackages(): FirmwarePackage? =
    packageDir.listFiles()?.asSequence()
      ?.filter(BinFileFilter::isBinFile)
      ?.mapNotNull { runCatching { FirmwarePackage(it) }.getOrNull() }
      ?.firstOrNull()

  fun getPackageDir() = packageDir

  /**
   * Equality and hash use only context and system, which are the inputs the path is derived from.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FirmwarePackageDirectory) return false
    if (context != other.context) return false
    if (system != other.system) return false
    return true
  }

  override fun hashCode(): Int {
    var result = context.hashCode()
    result = 31 * result + system.hashCode()
    return result
  }

  override fun toString(): String {
    return "FirmwarePackageDirectory(context=$context, system=$system)"
  }

  private object BinFileFilter {
    /**
     * Matches the end of the extension without regard to case, so bin and BIN both pass, as does
     * any longer extension ending in those letters.
     */
    fun isBinFile(file: File): Boolean = file.extension.endsWith("bin", true)
  }
}
