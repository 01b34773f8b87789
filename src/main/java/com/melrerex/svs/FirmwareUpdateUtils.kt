/*
 * Runs the firmware update steps for AboutThisSubwooferFragment: it looks up package info by
 * product version or by package name, downloads a package, unzips it and picks the bin file
 * inside, and it has small view helpers for the update screen. Each public function only forwards
 * to a private one. The download path first fetches the file. Once the fragment has a view
 * lifecycle owner, a coroutine unzips the file next to the download and wraps the binary it finds
 * in a FirmwarePackage. Results come back only through the lambdas passed in, and the error
 * messages from FirmwareUpdateManager are dropped.
 */
package com.melrerex.svs

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import app.audio3.FirmwarePackage
import app.audio3.FirmwarePackageDirectory
import app.audio3.FirmwarePackageInfo
import app.common.FirmwareCallback
import callback.FirmwareDownloadListener
import callback.FirmwareUnzipCallback
import com.melrerex.svs.model.TAPSystemProductInfo
import com.melrerex.svs.utils.FirmwareUpdateManager
import kotlinx.coroutines.launch
import java.io.File

object FirmwareUpdateUtils {

    /**
     * Calls onSuccess with a FirmwarePackage built from the extracted binary, or onFailure when
     * any step reports an error.
     */
    fun downloadPackage(
        fragment: AboutThisSubwooferFragment,
        packageName: String,
        onSuccess: (FirmwarePackage) -> Unit,
        onFailure: () -> Unit
    ) {
        downloadWithCallbacks(fragment, packageName, onSuccess, onFailure)
    }

    /**
     * onLoaded receives the package info, or null whenever FirmwareUpdateManager reports an error.
     */
    fun requestPackageInfoByVersion(
        fragment: AboutThisSubwooferFragment,
        firmwareInfo: TAPSystemProductInfo,
        onLoaded: (FirmwarePackageInfo?) -> Unit
    ) {
        loadPackageInfoByVersion(fragment, firmwareInfo, onLoaded)
    }

    fun requestPackageInfoByName(
        fragment: AboutThisSubwooferFragment,
        packageName: String,
        onLoaded: (FirmwarePackageInfo?) -> Unit
    ) {
        loadPackageInfoByName(fragment, packageName, onLoaded)
    }

    fun setFrameBackground(layout: LinearLayout, resources: Resources, highlighted: Boolean) {
        applyFrameBackground(layout, resources, highlighted)
    }

    fun setUpdateButtonState(view: TextView, context: Context, enabled: Boolean) {
        applyUpdateButtonState(view, context, enabled)
    }

    fun setViewVisible(view: View, visible: Boolean) {
        applyVisibility(view, visible)
    }

    /**
     * Unpacks an archive that is already downloaded, without the download step.
     */
    suspend fun extractBinFile(
        fragment: AboutThisSubwooferFragment,
        file: File,
        onBinFound: (File) -> Unit,
        onFailure: () -> Unit
    ) {
        extractAndFindBin(fragment, file, onBinFound, onFailure)
    }

    private fun downloadWithCallbacks(
        fragment: AboutThisSubwooferFragment,
        packageName: String,
        onSuccess: (FirmwarePackage) -> Unit,
        onFailure: () -> Unit
    ) {
        downloadPackageFile(fragment, packageName, { downloadFile ->
            val owner = fragment.viewLifecycleOwnerLiveData.value ?: return@downloadPackageFile
            // Launching in the view's lifecycleScope ties extraction to the view, so the coroutine
            // is cancelled when that view is destroyed.
            owner.lifecycleScope.launch {
                extractAndFindBin(fragment, downloadFile, { binFile ->
                    try {
                        onSuccess(FirmwarePackage(binFile))
                    } catch (e: Exception) {
                        onFailure()
                    }
                }, { onFailure() })
            }
        }, { onFailure() })
    }

    private fun downloadPackageFile(
        fragment: AboutThisSubwooferFragment,
        packageName: String,
        onDownloaded: (File) -> Unit,
        onFailure: () -> Unit
    ) {
        // A missing context or system fails at once, before anything is downloaded.
        val ctx = fragment.context ?: return onFailure()
        val sys = fragment.system ?: return onFailure()
        val fwPackageDir = FirmwarePackageDirectory(ctx, sys)
        // Files land in the package directory for this context and system. Progress updates are
        // ignored and the error text is discarded.
        FirmwareUpdateManager.downloadFileWithoutName(
            packageName,
            fwPackageDir.getPackageDir(),
            object : FirmwareDownloadListener {
                override fun onSuccess(downloadFile: File) {
                    onDownloaded(downloadFile)
                }

                override fun onError(msg: String) {
                    onFailure()
                }

                override fun onProgress(progress: Int) {}
            }
        )
    }

    private fun loadPackageInfoByVersion(
        fragment: AboutThisSubwooferFragment,
        firmwareInfo: TAPSystemProductInfo,
        onLoaded: (FirmwarePackageInfo?) -> Unit
    ) {
        // The fragment context is passed as it is, even when null. Any error reported through the
        // callback becomes onLoaded(null).
        FirmwareUpdateManager.checkUpdateAvailability(
            fragment.context,
            firmwareInfo,
            object : FirmwareCallback {
                override fun onError(msg: String) {
                    onLoaded(null)
                }

                override fun onPackageInfo(packageInfo: FirmwarePackageInfo) {
                    onLoaded(packageInfo)
                }
            }
        )
    }

    private fun loadPackageInfoByName(
        fragment: AboutThisSubwooferFragment,
        packageName: String,
        onLoaded: (FirmwarePackageInfo?) -> Unit
    ) {
        FirmwareUpdateManager.checkUpdateAvailabilityByName(
            fragment.context,
            packageName,
            object : FirmwareCallback {
                override fun onError(msg: String) {
                    onLoaded(null)
                }

                override fun onPackageInfo(packageInfo: FirmwarePackageInfo) {
                    onLoaded(packageInfo)
                }
            }
        )
    }

    private fun applyFrameBackground(layout: LinearLayout, resources: Resources, highlighted: Boolean) {
        // Passing null as the theme loads the drawable without theme attributes.
        layout.background = ResourcesCompat.getDrawable(
            resources,
            if (highlighted) R.drawable.green_frame else R.drawable.white_frame,
            null
        )
    }

    private fun applyUpdateButtonState(view: TextView, context: Context, enabled: Boolean) {
        if (enabled) {
            view.isEnabled = true
            view.setTextColor(ContextCompat.getColor(context, R.color.firmware_update_green))
            // When the button is enabled, its label depends on the manager's isUpdateAllowed flag:
            // allowed shows the run-auto-testing text, and otherwise the should-update text.
            view.text = if (FirmwareUpdateManager.getInstance().isUpdateAllowed) {
                context.getString(R.string.about_this_subwoofer_fragment_run_auto_testing)
            } else {
                context.getString(R.string.about_this_subwoofer_fragment_should_update)
            }
        } else {
            // The disabled state pairs white text with the latest-version label.
            view.isEnabled = false
            view.setTextColor(ContextCompat.getColor(context, R.color.White))
            view.text = context.getString(R.string.about_this_subwoofer_fragment_latest_version)
        }
    }

    private fun applyVisibility(view: View, visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden view takes up no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private suspend fun extractAndFindBin(
        fragment: AboutThisSubwooferFragment,
        file: File,
        onBinFound: (File) -> Unit,
        onFailure: () -> Unit
    ) {
        // The archive is unpacked beside itself, and a file with no parent path fails at once.
        val outputFolder = file.parentFile ?: return onFailure()

        FirmwareUpdateManager.unzipFirmware(
            file,
            outputFolder,
            object : FirmwareUnzipCallback {
                override fun onError(msg: String) {
                    onFailure()
                }

                override fun onOutputDir(outputDir: File) {
                    // listFiles returns null when outputDir cannot be listed, which ends in
                    // onFailure. Otherwise only the top level is searched, and the first entry in
                    // listing order whose extension ends with bin, ignoring case (for example
                    // fw.BIN), is used.
                    val binFile = outputDir.listFiles()
                        ?.find { it.extension.endsWith("bin", ignoreCase = true) }
                    if (binFile != null) {
                        onBinFound(binFile)
                    } else {
                        onFailure()
                    }
                }

                override fun onProgress(progress: Int) {}
            }
        )
    }
}
