package com.melrerex.svs

import android.bluetooth.BluetoothAdapter
import android.os.Environment
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import app.audio.RecordingResult
import app.audio.SigmaDSPSetting
import app.audio.generate
import app.audio2.LicenseManager
import app.audio3.MenuItem
import app.audio4.EqViewModel
import app.common.AppConstants
import app.common.FileStorage
import app.common.RoomFixCache
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import com.evdatix.roomfixprosdk.model.SweepType
import com.github.mikephil.charting.charts.LineChart
import com.melrerex.svs.views.DorreLinMainFragment
import com.melrerex.svs.views.FilterSlider
import com.melrerex.svs.views.MeasureResultFragment
import com.tellefen.tymappplatform.utils.TAPropertyType
import fake.FakeSubwoofer
import fake.LicenceServer
import fake.RoomMicrophone
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Auto EQ as the user reaches it: the licence check's refusal, and behind it measure, compute, apply.
 * Each class runs in its own JVM and connects once: the app's static state keeps a second start in the
 * same JVM from connecting.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AutoEqTest : AutoEqBase() {

    @Test
    fun fromTheStartAutoEqEndsAtTheLicenceRefusal() = refusal()
}

/** Behind the check: the wizard's steps record the room, and the results screen sends bands that correct its mode. */
@RunWith(RobolectricTestRunner::class)
class AutoEqMeasureTest : AutoEqBase() {
    @Test
    fun bothStepsRunIntoResultsWhoseBandsCorrectTheRoom() = measure()
}

/** Leaving Auto EQ before its send is done puts the user's settings back. */
@RunWith(RobolectricTestRunner::class)
class AutoEqLeaveTest : AutoEqBase() {
    @Test
    fun leavingAutoEqRestoresTheUsersSettings() = leave()
}

/** A run cut off by a lost connection: the next connection puts the user's settings back and reopens Auto EQ. */
@RunWith(RobolectricTestRunner::class)
class AutoEqRecoveryTest {
    @Test
    fun anInterruptedRunIsRecoveredAtTheNextConnection() {
        val app = RuntimeEnvironment.getApplication()
        val sub = Start.host(app, "00:11:22:33:44:79", "SUB BACK")
        RoomFixCache.saveRoomFixConfig(app, sub.address, userSettings())
        measurementSettings(sub)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Start.idle(500)
        Start.connect(activity, sub)
        userSettingsAreBack(sub)
        assertFalse(RoomFixCache.hasRoomFixConfig(app, sub.address))
        assertEquals(1, MenuManager.getInstance().selectedId)
    }
}

private fun until(ok: () -> Boolean) {
    for (t in 0 until 600) if (ok()) return else Start.idle(100)
    assertTrue(ok())
}

/** The user's settings as Auto EQ keeps them to put back: volume -20 dB, low pass on, RGC off, PEQ1 on. */
fun userSettings() = HashMap<TAPropertyType, Any>().apply {
    put(TAPropertyType.Volume, -20)
    listOf(TAPropertyType.LPOnOff, TAPropertyType.RGCOnOff, TAPropertyType.PEQ1OnOff, TAPropertyType.PEQ2OnOff,
        TAPropertyType.PEQ3OnOff, TAPropertyType.PEQ4OnOff, TAPropertyType.PEQ5OnOff, TAPropertyType.PEQ6OnOff)
        .forEachIndexed { i, t -> put(t, i == 0 || i == 2) }
}

fun userSettingsOn(sub: FakeSubwoofer) = userSettings().forEach { (t, v) ->
    sub.setRegister(t, if (v is Int) v * 10 else if (v == true) 10 else 0)
}

/** What a run leaves on the subwoofer: full volume, low pass off, RGC and every PEQ band on. */
fun measurementSettings(sub: FakeSubwoofer) {
    listOf(TAPropertyType.RGCOnOff, TAPropertyType.PEQ1OnOff, TAPropertyType.PEQ2OnOff, TAPropertyType.PEQ3OnOff,
        TAPropertyType.PEQ4OnOff, TAPropertyType.PEQ5OnOff, TAPropertyType.PEQ6OnOff).forEach { sub.setRegister(it, 10) }
    sub.setRegister(TAPropertyType.Volume, 0)
    sub.setRegister(TAPropertyType.LPOnOff, 0)
}

fun userSettingsAreBack(sub: FakeSubwoofer) {
    until { sub.register(TAPropertyType.PEQ6OnOff).toInt() == 0 && sub.register(TAPropertyType.Volume).toInt() == -200 }
    assertEquals(10, sub.register(TAPropertyType.LPOnOff).toInt())
    assertEquals(0, sub.register(TAPropertyType.RGCOnOff).toInt())
    assertEquals(10, sub.register(TAPropertyType.PEQ1OnOff).toInt())
    assertEquals(0, sub.register(TAPropertyType.PEQ2OnOff).toInt())
}

abstract class AutoEqBase {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var sub: FakeSubwoofer
    protected lateinit var activity: MainActivity

    @Before
    fun connect() {
        sub = Start.host(app, "00:11:22:33:44:77", "SUB AUTO")
        userSettingsOn(sub)
        AppConstants.isSaved = false
        AppConstants.licenseServerUrl = licence.baseUrl()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Start.idle(500)
        Start.connect(activity, sub)
    }

    companion object {
        /** One for the class: the app's licence client keeps the first server address it is given. */
        private val licence by lazy { LicenceServer() }
    }

    private fun shown(): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.childFragmentManager.primaryNavigationFragment

    /** Menu row 1 (AUTO EQ); the wizard's licence check runs until the server's answer is posted. */
    private fun openAutoEq(): DorreLinMainFragment {
        activity.findViewById<View>(R.id.imageView_menu).performClick()
        val list = activity.findViewById<ListView>(R.id.listView_menu)
        val row = (0 until list.count).first { (list.getItemAtPosition(it) as MenuItem).id == 1 }
        LicenseManager.getStatusLiveData().value = null
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        until { shown() is DorreLinMainFragment && LicenseManager.getStatusLiveData().value != null }
        return shown() as DorreLinMainFragment
    }

    /** Tests begin behind the check: the state a passed check leaves, set by the test itself. */
    private fun behindTheCheck() {
        val phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01")
        shadowOf(phone).setName("ALLOWED")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(phone))
        val manager = LicenseManager(app, "")
        @Suppress("UNCHECKED_CAST")
        (LicenseManager::class.java.getDeclaredField("allowedDeviceNames").apply { isAccessible = true }
            .get(manager) as ArrayList<String>).add("ALLOWED")
        LicenseManager::class.java.getDeclaredField("lastStatus").apply { isAccessible = true }
            .set(null, LicenseCheckStatus.SUCCESS)
    }

    private fun tap(fragment: Fragment, id: Int) = fragment.requireView().findViewById<View>(id).performClick()

    fun refusal() {
        val wizard = openAutoEq()
        assertTrue(licence.requests.last().startsWith("POST /license/validate"))
        assertEquals(LicenseCheckStatus.FAILURE, LicenseManager.getStatusLiveData().value)
        // The wizard's sweep step: its recording is refused.
        tap(wizard, R.id.btnSeventhMicListeningNextText)
        until { wizard.vm.recordingStatus.value != null }
        assertFalse((wizard.vm.recordingStatus.value as RecordingResult).isSuccess)
        assertEquals(0, sub.register(TAPropertyType.ROOMEQ1OnOff).toInt())
    }

    private fun eq(result: MeasureResultFragment) =
        MeasureResultFragment::class.java.getDeclaredField("vm").apply { isAccessible = true }.get(result) as EqViewModel

    /**
     * Taps a step's start on the wizard shown, behind the check, and waits for the results screen, until its
     * own licence checks (refused) have ended and its first (empty) send has been acknowledged.
     */
    private fun runStep(wizard: DorreLinMainFragment, start: Int): MeasureResultFragment {
        behindTheCheck()
        val sweeps = sub.sweeps
        val asked = licence.requests.size
        tap(wizard, start)
        until { shown() is MeasureResultFragment }
        assertEquals(sweeps + 1, sub.sweeps)
        assertTrue((wizard.vm.recordingStatus.value as RecordingResult).isSuccess)
        // The recording is a whole WAV file: its RIFF size is the file's length less 8.
        val wav = File((wizard.vm.recordingStatus.value as RecordingResult).filePath!!).readBytes()
        assertEquals(wav.size - 8, ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(4))
        val result = shown() as MeasureResultFragment
        until {
            licence.requests.size >= asked + 4 && eq(result).viewModelScope.coroutineContext.job.children.none { it.isActive } &&
                sub.register(TAPropertyType.ROOMEQ_Gain).toInt() == 10 && !AppConstants.isSaved
        }
        return result
    }

    fun measure() {
        // The subwoofer's stepped sweep (the one the results screen analyses against) in a room with a
        // +9 dB mode at 42 Hz, as the phone's microphone hears it: 44.1 kHz, 16-bit stereo.
        val sweep = SigmaDSPSetting(AppConstants.smoothingFactor - 1, AppConstants.timeoutMs + 1, 44100,
            AppConstants.maxOutputLevel, AppConstants.sweepCount, SweepType.LOG).generate().sweep
        val heard = ByteBuffer.allocate(4 * sweep.size).order(ByteOrder.LITTLE_ENDIAN)
        peak(sweep, 42.0, 4.0, 9.0).forEach { s -> repeat(2) { heard.putShort((s * 8000).toInt().toShort()) } }
        RoomMicrophone.room = heard.array()

        // The microphone step into the results screen, back to the wizard, then the phone step.
        var result = runStep(openAutoEq(), R.id.btnSeventhMicListeningNextText)
        LicenseManager.getStatusLiveData().value = null
        tap(result, R.id.btnRestartMeasurement)
        until { shown() is DorreLinMainFragment && LicenseManager.getStatusLiveData().value != null }
        result = runStep(shown() as DorreLinMainFragment, R.id.btnNinthPhoneListeningNextText)

        // The user taps CALCULATE.
        val vm = eq(result)
        measurementSettings(sub)
        behindTheCheck()
        tap(result, R.id.btnCalculated)
        until { sub.register(TAPropertyType.ROOMEQ1OnOff).toInt() == 10 && !AppConstants.isSaved }

        // Every band computed from the recordings is on the subwoofer, both halves; the strongest cuts
        // the room's mode. The kept volume and low pass are back; the screen shows the curves and the bands.
        val bands = vm.filterLive.value!!
        assertEquals(AppConstants.filterOrder, bands.size)
        bands.forEachIndexed { i, band ->
            val on = if (i < 8) TAPropertyType.ROOMEQ1OnOff.ordinal + 4 * i else TAPropertyType.ROOMEQ9OnOff.ordinal + 4 * (i - 8)
            assertEquals(Math.round(band.param.freq * 10), sub.register(TAPropertyType.values()[on + 1]).toInt())
            assertEquals(Math.round(band.param.boost * 10), sub.register(TAPropertyType.values()[on + 2]).toInt())
        }
        val strongest = bands.minBy { it.param.boost }.param
        assertTrue("${strongest.freq} Hz, ${strongest.boost} dB", abs(strongest.freq / 42 - 1) < 0.1 && strongest.boost < -6)
        assertEquals(-200, sub.register(TAPropertyType.Volume).toInt())
        assertEquals(10, sub.register(TAPropertyType.LPOnOff).toInt())
        val view = result.requireView()
        assertEquals(2, view.findViewById<LineChart>(R.id.crCurve).data.dataSets.size)
        assertTrue(view.findViewById<RecyclerView>(R.id.rvPEQ).adapter!!.itemCount > 0)
        assertEquals(25f, view.findViewById<FilterSlider>(R.id.skECF).value)
        assertTrue(File(FileStorage.getStorageDir(app, Environment.DIRECTORY_DOCUMENTS), "FFcal.csv").exists())
    }

    fun leave() {
        // The wizard keeps the user's settings as the app has read them when a step starts.
        tap(openAutoEq(), R.id.btnSeventhMicListeningNextText)
        // Mid-run, as the send leaves it: the subwoofer holds the measurement's settings.
        AppConstants.isSaved = true
        measurementSettings(sub)
        activity.findViewById<View>(R.id.imageView_home).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.exit_auto_eq_warning_title),
            dialog.window!!.findViewById<TextView>(R.id.textView_dialog_title).text.toString())
        dialog.window!!.findViewById<View>(R.id.tv_yes).performClick()
        userSettingsAreBack(sub)
        assertFalse(AppConstants.isSaved)
    }

    /** Samples through an RBJ peaking biquad at 44.1 kHz. */
    private fun peak(x: List<Float>, f0: Double, q: Double, gainDb: Double): DoubleArray {
        val w = 2 * PI * f0 / 44100
        val alpha = sin(w) / (2 * q)
        val a = 10.0.pow(gainDb / 40)
        val b = doubleArrayOf(1 + alpha * a, -2 * cos(w), 1 - alpha * a)
        val d = doubleArrayOf(1 + alpha / a, -2 * cos(w), 1 - alpha / a)
        val y = DoubleArray(x.size)
        for (n in x.indices) {
            y[n] = b[0] * x[n] + (if (n > 0) b[1] * x[n - 1] - d[1] * y[n - 1] else 0.0) +
                (if (n > 1) b[2] * x[n - 2] - d[2] * y[n - 2] else 0.0)
            y[n] /= d[0]
        }
        return y
    }
}
