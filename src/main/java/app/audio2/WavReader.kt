/*
 * Loads a WAV file or raw resource fully into memory and converts its samples to floats. The bit
 * depth is read from the header, and every byte after the first 44 is treated as sample data. Both
 * entry points share decodeSamples.
 */
package app.audio2

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class  WavReader {

    fun readWavFile(filePath: String): FloatArray {
        // An empty path gives an empty array instead of an exception.
        if (filePath.isEmpty()) return FloatArray(0)
        val file = File(filePath)
        val inputStream = FileInputStream(file)
        val bytes = inputStream.readBytes()
        inputStream.close()
        return decodeSamples(bytes)
    }

    fun readRawWavResource(context: Context, audioResource: Int): List<Float> {
        val inputStream = context.resources.openRawResource(audioResource)
        val bytes = inputStream.readBytes()
        inputStream.close()
        return decodeSamples(bytes).toList()
    }

    /**
     * Throws for input under 44 bytes or for bit depths other than 16 and 32. Samples are scaled
     * by the type's maximum, so a 16-bit 16384 becomes 16384 / 32767 ≈ 0.5. Bytes left over after
     * the last whole sample are ignored.
     */
    private fun decodeSamples(bytes: ByteArray): FloatArray {
        if (bytes.size < 44) throw IllegalArgumentException("Invalid WAV file")

        val wavHeader = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val bitsPerSample = wavHeader.getShort(34).toInt()

        val sampleBuffer = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN)

        return when (bitsPerSample) {
            16 -> {
                val shortBuffer = sampleBuffer.asShortBuffer()
                FloatArray(shortBuffer.remaining()) {
                    shortBuffer.get().toFloat() / Short.MAX_VALUE
                }
            }
            32 -> {
                val intBuffer = sampleBuffer.asIntBuffer()
                FloatArray(intBuffer.remaining()) {
                    intBuffer.get().toFloat() / Int.MAX_VALUE
                }
            }
            else -> throw IllegalArgumentException("Unsupported WAV bit depth: $bitsPerSample")
        }
    }

    companion object{
        private var cachedSourcePath = ""
        private var cachedBytesPath = ""
        private var cachedTempPath = ""
    }
}
