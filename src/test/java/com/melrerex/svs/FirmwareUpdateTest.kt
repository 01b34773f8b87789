package com.melrerex.svs

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.common.AppConstants
import com.melrerex.svs.model.ComparedRSSI
import com.melrerex.svs.model.TAPSystemFeatureType
import com.melrerex.svs.utils.DFUForegroundService
import fake.FakeSubwoofer
import fake.FirmwareServer
import net.lingala.zip4j.ZipFile
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The firmware update, from the check after connecting to the image running on the fake subwoofer.
 * One connection per JVM (the BLE stack is a process-wide singleton), so each job is its own class.
 */
@RunWith(RobolectricTestRunner::class)
abstract class FirmwareUpdateRun {
    protected val app = RuntimeEnvironment.getApplication()
    protected val packages = File(app.cacheDir, "ota-packages")
    protected lateinit var server: FirmwareServer
    protected lateinit var sub: FakeSubwoofer
    protected lateinit var activity: MainActivity
    private var service: ServiceController<DFUForegroundService>? = null

    @After
    fun stop() = server.close()

    /** A version's firmware image: its version as text ended by a zero byte, then the code. */
    protected fun image(version: String) = "$version\u0000".toByteArray() + ByteArray(1000) { (it * 7).toByte() }

    /** The server offers each version as <version>.zip holding its image; the subwoofer runs 1.0.0. */
    protected fun connect(vararg versions: String, updateMode: Boolean = false) {
        sub = Start.host(app, "00:11:22:33:44:77", "SUB FW")
        sub.dfu.updateMode = updateMode
        sub.productName = "SVS17_ULTRA_SB STV2"
        sub.features.add(TAPSystemFeatureType.SHOULD_DISPLAY_FIRMWARE_UPDATE.rawValue())
        val dir = File(packages, "SB17ULTRA_OFFICIAL_V4/STV2").apply { mkdirs() }
        val bin = File(app.cacheDir, "firmware.bin")
        versions.forEach { bin.writeBytes(image(it)); ZipFile(File(dir, "$it.zip")).addFile(bin) }
        server = FirmwareServer(packages, emptyList())
        AppConstants.otaServerUrl = server.otaUrl()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Start.idle(500)
        Start.connect(activity, sub)
    }

    /**
     * Idles as Android would, starting the services that the app asks for. The main looper's clock runs
     * no faster than real time, so the app's timeouts keep their meaning against the radio's real threads.
     */
    protected fun idleUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what (${dialogText()})")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service = (service ?: Robolectric.buildService(DFUForegroundService::class.java, intent).create())
                    .apply { withIntent(intent).startCommand(0, 1) }
            }
        }
    }

    protected fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    protected fun dialogText(): String {
        val window = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: return ""
        return listOf(R.id.tym_alert_dialog_message, R.id.tym_alert_dialog_note)
            .map { window.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.joinToString(" ") { it.text }
    }

    /** Opens the firmware screen from the banner, waits for three signal samples, taps Update and confirms. */
    protected fun tapUpdate(expect: ComparedRSSI.FirmwareUpdateResult = ComparedRSSI.FirmwareUpdateResult.ALLOWED): AboutThisSubwooferFragment {
        val screen = shownScreen() as? AboutThisSubwooferFragment ?: run {
            activity.findViewById<View>(R.id.banner_update_text).performClick()
            idleUntil("the firmware screen") { shownScreen() is AboutThisSubwooferFragment }
            shownScreen() as AboutThisSubwooferFragment
        }
        idleUntil("signal samples") { screen.comparedRssi.isAllowedStrong() == expect }
        activity.findViewById<View>(R.id.update_button).performClick()
        idleUntil("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog()?.window?.findViewById<View>(R.id.tym_alert_dialog_button_confirm)?.performClick()
        return screen
    }

    protected fun shownScreen() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        ?.childFragmentManager?.primaryNavigationFragment

}

class FirmwareUpdateTest : FirmwareUpdateRun() {
    @Test
    fun newerVersionOnTheServerIsShownDownloadedAndApplied() {
        connect("1.0.0", "1.1.0")
        idleUntil("the update banner") { activity.findViewById<View>(R.id.banner).visibility == View.VISIBLE }
        tapUpdate()
        assertEquals("1.0.0", text(R.id.current_version))
        assertEquals("1.1.0", text(R.id.available_version))

        idleUntil("the upload's progress") { Regex("Updating: [1-9][0-9]?%").containsMatchIn(dialogText()) }
        assertTrue(sub.dfu.updateMode)
        idleUntil("the update's result") { dialogText().contains(app.getString(R.string.about_this_subwoofer_fragment_update_successful)) }
        assertEquals(1, sub.dfu.applied)
        assertArrayEquals(image("1.1.0"), sub.dfu.image.toByteArray())
        assertFalse(sub.dfu.updateMode)
        idleUntil("the version the subwoofer reports") { text(R.id.current_version) == "1.1.0" }
        assertFalse(activity.findViewById<View>(R.id.update_button).isEnabled)

        activity.findViewById<View>(R.id.imageView_home).performClick()
        idleUntil("the home screen") { shownScreen() !is AboutThisSubwooferFragment }
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}

class FirmwareResumeTest : FirmwareUpdateRun() {
    @Test
    fun updateLeftInUpdateModeByAnotherPhoneIsDownloadedAndResumed() {
        connect("1.0.0", "1.1.0", updateMode = true)
        idleUntil("the interrupted update") { dialogText() == app.getString(R.string.about_this_subwoofer_fragment_update_interrupt_message) }
        val screen = shownScreen() as AboutThisSubwooferFragment
        idleUntil("signal samples") { screen.comparedRssi.isAllowedWeak() == ComparedRSSI.FirmwareUpdateResult.ALLOWED }
        activity.findViewById<View>(R.id.update_button).performClick()
        idleUntil("the resume dialog") { dialogText() == app.getString(R.string.about_this_subwoofer_fragment_resume_update_message) }
        ShadowDialog.getLatestDialog().window!!.findViewById<View>(R.id.tym_alert_dialog_button_confirm).performClick()

        idleUntil("the image applied") { sub.dfu.applied == 1 }
        assertArrayEquals(image("1.1.0"), sub.dfu.image.toByteArray())
        assertFalse(sub.dfu.updateMode)
    }

}

class FirmwareNoUpdateTest : FirmwareUpdateRun() {
    @Test
    fun noBannerWhenTheServerHasNothingNewer() {
        connect("1.0.0")
        idleUntil("the update check") { AppConstants.latestFirmwareVersion == "1.0.0" }
        Start.idle(500)
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.banner).visibility)
        assertFalse(AppConstants.currentSession.isUpdateAvailable())
    }

}

class FirmwareUpdateErrorsTest : FirmwareUpdateRun() {
    @Test
    fun weakSignalFailedDownloadAndNoServerAnswerShowTheirPopups() {
        connect("1.1.0")
        idleUntil("the update banner") { activity.findViewById<View>(R.id.banner).visibility == View.VISIBLE }
        sub.dfu.setRssi(-80)
        tapUpdate(ComparedRSSI.FirmwareUpdateResult.NOT_ALLOWED)
        assertEquals(app.getString(R.string.about_this_subwoofer_fragment_get_closer_message), dialogText())

        sub.dfu.setRssi(-50)
        File(packages, "SB17ULTRA_OFFICIAL_V4/STV2/1.1.0.zip").delete()
        val failed = app.getString(R.string.about_this_subwoofer_fragment_error_msg_fail_to_download)
        tapUpdate()
        idleUntil("the download error") { dialogText() == failed }
        ShadowDialog.getLatestDialog().dismiss()

        server.close()
        tapUpdate()
        idleUntil("the server error") { dialogText() == failed }
        assertFalse(sub.dfu.updateMode)
    }
}
