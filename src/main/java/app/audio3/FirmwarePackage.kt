/*
 * Wraps a firmware .bin file that is checked when the object is built. From it the class produces
 * 20-byte chunks and a three-byte reboot command that carries the block count. Each call reads the
 * file from disk again.
 */
package app.audio3

import java.io.File

data class FirmwarePackage(
    val binFile: File,
) {

    init {
        // The check ignores letter case, so an extension of "BIN" passes.
        require(binFile.extension.endsWith("bin", true)) { "Invalid file extension. Expected .bin, got ${binFile.extension}" }
        require(binFile.exists() && binFile.isFile) { "File not found: ${binFile.absolutePath}" }
        require(binFile.canRead()) { "Insufficient read permissions: ${binFile.absolutePath}" }
    }

    private val blockCount: Byte
        get() {
            val fileSize = binFile.length()
            val blockSize = 0x1000L // 4KB in bytes
            // Ceiling division by 4096, capped at 127 so the result fits a Byte. A 10,000-byte
            // file gives (10000+4095)/4096 = 3. A 1 MiB file gives 256, which is capped to 127.
            val calculatedBlocks = ((fileSize + blockSize - 1) / blockSize).toInt()
            return minOf(calculatedBlocks, 127).toByte()
        }

    /**
     * The last chunk holds the remainder: a 45-byte file gives chunks of 20, 20 and 5 bytes.
     */
    fun getChunks(): List<ByteArray> = readFileBytes().toList().chunked(20) { it.toByteArray() }

    fun readFileBytes(): ByteArray = binFile.inputStream().use { it.readBytes() }

    companion object

    fun getRebootCommand(): ByteArray = byteArrayOf(0x01, 0x10, blockCount)

    override fun toString(): String {
        // Hex-dumps the whole file, so the string grows with the file's size.
        val firmwareData = readFileBytes().joinToString(" ") { byte -> "%02X".format(byte) }
        val rebootCommand = getRebootCommand().joinToString(" ") { byte -> "%02X".format(byte) }
        return buildString {
            appendLine("FirmwarePackage<")
            appendLine("\tbinFile=${binFile.absolutePath}")
            appendLine("\trebootCommand=${rebootCommand}")
            appendLine("\tfileRawData=${firmwareData}")
            appendLine(">")
        }
    }
}
