package app.audio2

import android.os.Looper
import app.R
import app.audio.RoomFixSettings
import app.common.AppConstants
import com.evdatix.roomfixprosdk.model.EQFilterType
import com.evdatix.roomfixprosdk.model.ErrorCurveSlopeType
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import fake.LicenceServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Room correction as the app's AudioEngine joins it: the licence check against the licence-server
 * stand-in, and the native library's stand-in fed with sweeps recorded through known filters.
 */
@RunWith(RobolectricTestRunner::class)
class RoomCorrectionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val fs = 44100
    // The app's sweep, with room for a filter's tail.
    private val sweep = WavReader().readRawWavResource(context, R.raw.sweep_10to20k).toFloatArray() + FloatArray(44100 / 4)

    /** Samples through one RBJ biquad: a peak of gainDb, or a high-pass. */
    private fun through(x: FloatArray, kind: String, f0: Double, q: Double, gainDb: Double = 0.0): FloatArray {
        val w0 = 2 * PI * f0 / fs
        val alpha = sin(w0) / (2 * q)
        val a = 10.0.pow(gainDb / 40)
        val (b, d) = if (kind == "peak") {
            doubleArrayOf(1 + alpha * a, -2 * cos(w0), 1 - alpha * a) to doubleArrayOf(1 + alpha / a, -2 * cos(w0), 1 - alpha / a)
        } else {
            doubleArrayOf((1 + cos(w0)) / 2, -(1 + cos(w0)), (1 + cos(w0)) / 2) to doubleArrayOf(1 + alpha, -2 * cos(w0), 1 - alpha)
        }
        val y = DoubleArray(x.size)
        for (n in x.indices) {
            fun xs(k: Int) = if (n - k >= 0) x[n - k].toDouble() else 0.0
            fun ys(k: Int) = if (n - k >= 0) y[n - k] else 0.0
            y[n] = (b[0] * xs(0) + b[1] * xs(1) + b[2] * xs(2) - d[1] * ys(1) - d[2] * ys(2)) / d[0]
        }
        return FloatArray(y.size) { y[it].toFloat() }
    }

    /** A recording as SweepToneRecorder leaves it: 16-bit mono WAV. */
    private fun save(name: String, y: FloatArray): String {
        val data = ByteBuffer.allocate(44 + 2 * y.size).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + 2 * y.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(fs).putInt(2 * fs).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(2 * y.size)
        y.forEach { data.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
        return File(context.cacheDir, name).apply { writeBytes(data.array()) }.path
    }

    private fun settings(recording: String) = RoomFixSettings(
        1, arrayOf(recording), null, 20, 200, 4, 8f, 0.5f, 0, 6, 12, 128, true, null, null,
        emptyList(), fs, fs, -12f, 6f, 20, 200, null, null, EQFilterType.PEAK, ErrorCurveSlopeType.FLAT, 60,
    )

    @Test
    fun licenceServerRefusesAndTheCorrectionStaysClosed() {
        LicenceServer().use { server ->
            AppConstants.licenseServerUrl = server.baseUrl()
            val engine = AudioEngine(context)
            // As the view models start it: off the main thread, whose looper delivers Retrofit's answers.
            val check = GlobalScope.async(Dispatchers.IO) { engine.saveSystemName("any-key") }
            while (!check.isCompleted) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            runBlocking { check.await() }
            assertTrue(server.requests[0].startsWith("POST /license/validate"))
            assertEquals(LicenseCheckStatus.FAILURE, LicenseManager.getLicenseStatus())
            assertFalse(engine.isConnected())

            // A room mode of +8 dB at 60 Hz is measured, but no curve or band comes out unlicensed.
            engine.applySettings(settings(save("room.wav", through(sweep, "peak", 60.0, 4.0, 8.0))))
            assertTrue(engine.loadPresets().isEmpty())
            assertTrue(engine.readStatus().isEmpty())
        }
    }

    @Test
    fun micCheckFailsARecordingWithoutBass() {
        val engine = AudioEngine(context)
        val full = save("full.wav", sweep)
        val noBass = save("nobass.wav", through(through(sweep, "highpass", 400.0, 0.7), "highpass", 400.0, 0.7))
        assertEquals(1, engine.startMeasurement(fs, full, 8, 20f, 60f, 500f, 2000f))
        assertEquals(0, engine.startMeasurement(fs, noBass, 8, 20f, 60f, 500f, 2000f))
    }
}
