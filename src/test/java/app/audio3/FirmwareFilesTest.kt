package app.audio3

import android.os.Handler
import android.os.Looper
import app.common.ZipExtractor
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Firmware packages live in a folder per device, and come out of the downloaded zip. */
@RunWith(RobolectricTestRunner::class)
class FirmwareFilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val system = TASystem().apply { deviceAddress = "AA:BB:CC" }

    @Test
    fun packageDirectoryIsPerDeviceAndFindsTheBinFile() {
        val directory = FirmwarePackageDirectory(context, system)
        val dir = directory.getPackageDir()
        assertTrue(dir.path.endsWith("cache/firmware/AA-BB-CC"))
        assertFalse(directory.exists())
        dir.mkdirs()
        File(dir, "notes.txt").writeText("x")
        File(dir, "fw.bin").writeBytes(ByteArray(45))
        assertTrue(directory.exists())
        val pkg = directory.listPackages()!!
        assertEquals("fw.bin", pkg.binFile.name)
        assertEquals(listOf(20, 20, 5), pkg.getChunks().map { it.size })
        assertTrue(directory.clear())
        assertFalse(directory.exists())
    }

    @Test
    fun zipExtractorUnpacksAndDeletesTheZip() {
        val zip = File(context.cacheDir, "fw.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("fw.bin"))
            it.write(byteArrayOf(1, 2, 3))
            it.closeEntry()
        }
        val dest = File(context.cacheDir, "out")
        ZipExtractor.extractZip(zip, dest.path, Handler(Looper.getMainLooper()), true)
        val bin = File(dest, "fw.bin")
        val until = System.currentTimeMillis() + 5000
        while ((bin.length() != 3L || zip.exists()) && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf<Byte>(1, 2, 3), bin.readBytes().toList())
        assertFalse(zip.exists())
    }
}
