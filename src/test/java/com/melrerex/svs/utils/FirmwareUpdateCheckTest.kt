package com.melrerex.svs.utils

import android.os.Build
import android.os.Looper
import app.audio3.FirmwarePackageInfo
import app.common.AppConstants
import app.common.FirmwareCallback
import com.melrerex.svs.model.TAPSystemProductInfo
import fake.FirmwareServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * The update check's branches against the firmware-server stand-in on this machine (the update found,
 * downloaded and applied, and a failed download, are FirmwareUpdateTest's, through the screens).
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packages = File(context.cacheDir, "ota-packages")
    // An SB17-Ultra on STM2: the App Store build asks for SB17ULTRA_OFFICIAL_V4/STV2.
    private val productDir = File(packages, "SB17ULTRA_OFFICIAL_V4/STV2")
    private var server: FirmwareServer? = null

    @After
    fun stop() {
        server?.close()
    }

    private fun serve(vararg versions: String, notAllowed: List<Array<String>> = emptyList()) {
        productDir.mkdirs()
        versions.forEach { File(productDir, "$it.zip").writeBytes(("package $it").toByteArray()) }
        server = FirmwareServer(packages, notAllowed)
        AppConstants.otaServerUrl = server!!.otaUrl()
    }

    private fun session(version: String) =
        TAPSystemProductInfo("SVS17_ULTRA_SB STV2").apply { updateFirmwareVersion(version) }

    private fun <T> await(box: AtomicReference<T>): T {
        val until = System.currentTimeMillis() + 10_000
        while (box.get() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return box.get()
    }

    /** As the update banner asks: the package info, or the error text. */
    private fun check(info: TAPSystemProductInfo): Any {
        val result = AtomicReference<Any>()
        FirmwareUpdateManager.checkUpdateAvailability(context, info, object : FirmwareCallback {
            override fun onSuccess(packageInfo: FirmwarePackageInfo) = result.set(packageInfo)
            override fun onFailure(msg: String) = result.set("error:$msg")
        })
        return await(result)
    }

    @Test
    fun deviceOnTheNotAllowedListIsRefused() {
        serve("5.10.0", notAllowed = listOf(arrayOf(Build.MANUFACTURER, "other", Build.MODEL)))
        assertEquals("error:", check(session("5.9.1")))
    }
}
