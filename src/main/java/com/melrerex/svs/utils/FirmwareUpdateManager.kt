/*
 * Tracks firmware-update state for the connected speaker system and offers the helpers an
 * over-the-air update needs. One shared instance, from getInstance, holds the connected and
 * previous system, the update step, run counters and a per-session test log. The companion keeps
 * per-device records as JSON lists in SharedPrefs, decides whether an update may run (build type,
 * remote switch, downloaded block list), fetches package info and downloads files with OkHttp, and
 * unzips packages with zip4j. checkUpdateAvailability runs checkUpdatePermission first and calls
 * fetchProductInfo only on ALLOWED or ALLOWED_SKIP_DEVICE_CHECK. Most callback results are posted
 * to the main thread through one Handler.
 */
package com.melrerex.svs.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.audio3.EchoApiResponse
import app.audio3.EchoFirmwarePackageInfoResponse
import app.audio3.EchoFirmwareUpdateAvailableResponse
import app.audio3.EchoFirmwareUpdateNotAllowDevices
import app.audio3.FirmwarePackageInfo
import app.audio3.InterruptedResumeDirectlyTimes
import app.audio3.toJsonOrEmpty
import app.common.AvailabilityCallback
import app.common.FileStorage
import app.common.FirmwareCallback
import app.common.ProfileRepository
import app.common.SharedPrefs
import app.common.UnzipCallback
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.melrerex.svs.model.AppBuildConfigType
import com.melrerex.svs.model.DfuRecord
import com.melrerex.svs.model.FirmwareUpdateReleaseNotes
import com.melrerex.svs.model.TAPSystemModelType
import com.melrerex.svs.model.TAPSystemProductInfo
import com.tellefen.tymappplatform.TAProtocol.TABluetoothLowEnergy.Proxy.PacketEncoder
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mutable update state for one process; callers share it through getInstance rather than
 * constructing it.
 */
class FirmwareUpdateManager {
    /**
     * Holds a copy with only name and address, set by updateConnectedSystem and cleared by
     * saveAndClearSystem.
     */
    var connectedSystem: TASystem? = null
        private set

    /**
     * Name and address of the last connected system, kept after disconnect so
     * updateConnectedSystem can tell whether the same device came back.
     */
    var previousSystem: TASystem? = null
        private set

    /**
     * Markers for an update that spans a reconnect; in this file only NONE is assigned, in
     * updateConnectedSystem when a different device connects.
     */
    enum class STM2FirmwareUpdateStep {
        NONE,
        ENTER_DFU_MODE_WAITING_RECONNECT,
        UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS,
        RECEIVE_DFU_SUCCESS_NEED_CHECK
    }

    /**
     * Survives a reconnect to the same address and goes back to NONE for any other address or when
     * nothing was saved before.
     */
    var updateStep: STM2FirmwareUpdateStep = STM2FirmwareUpdateStep.NONE

    var pendingFirmware: FirmwareUpdateReleaseNotes? = null

    var isUpdateAllowed: Boolean = false

    /**
     * logOtaStart labels a run as totalCount + 1, and the completion lines print all three
     * counters; nothing in this file changes them.
     */
    var totalCount: Int = 0
    var successCount: Int = 0
    var failureCount: Int = 0

    /**
     * Copies name and address into a fresh TASystem so previousSystem does not share the live
     * object; with nothing connected, previousSystem keeps its earlier value and only
     * connectedSystem is cleared.
     */
    fun saveAndClearSystem() {
        this.connectedSystem?.let { system ->
            this.previousSystem = TASystem().apply {
                this.deviceName = system.deviceName
                this.deviceAddress = system.deviceAddress
            }
        }
        this.connectedSystem = null
    }

    /**
     * Compares against previousSystem, not connectedSystem, so calling saveAndClearSystem on
     * disconnect and then this on reconnect is what keeps updateStep. Example: previous "aa:bb:cc"
     * and new "AA:BB:CC" match after uppercasing, so the step is kept.
     */
    fun updateConnectedSystem(system: TASystem) {
        val storedSystem = TASystem()
        storedSystem.deviceName = system.deviceName
        storedSystem.deviceAddress = system.deviceAddress

        // If the new device is different from the previous one, reset updateStep
        if (previousSystem == null ||
            previousSystem!!.deviceAddress.uppercase(Locale.ROOT) !=
            storedSystem.deviceAddress.uppercase(Locale.ROOT)
        ) {
            updateStep = STM2FirmwareUpdateStep.NONE
        }

        connectedSystem = storedSystem
    }

    /**
     * Holds the singleton plus stateless helpers; all persisted records live in SharedPrefs, and
     * each helper reloads the list on every call instead of caching it.
     */
    companion object Statics {
        // ============================================================
        // Singleton instance
        // ============================================================
        @Volatile
        private var instance: FirmwareUpdateManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second null
         * check inside synchronized stops two threads from each creating an instance.
         */
        @JvmStatic
        fun getInstance(): FirmwareUpdateManager {
            return instance ?: synchronized(this) {
                instance ?: FirmwareUpdateManager().also { instance = it }
            }
        }


        // ============================================================
        // Shared resources
        // ============================================================
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * One Gson and one OkHttpClient serve every request and parse in this companion.
         */
        private val gson = Gson()
        private val httpClient = OkHttpClient()

        // ============================================================
        // Pref helpers
        // ============================================================
        private fun saveResumeTimes(list: List<InterruptedResumeDirectlyTimes>) {
            // Stored as a plain list; loadResumeTimes rebuilds the address-keyed map from it.
            SharedPrefs.putString("ota-interrupted-resume-directly-times-list", gson.toJsonOrEmpty(list))
        }

        /**
         * Missing or unparsable JSON gives an empty map. Keys are uppercased addresses, and
         * associateBy keeps the last entry, so stored "aa:bb" then "AA:BB" leaves only the second.
         */
        private fun loadResumeTimes(): MutableMap<String, InterruptedResumeDirectlyTimes> {
            val json = SharedPrefs.getString("ota-interrupted-resume-directly-times-list", "") ?: ""
            val list = try {
                gson.fromJson<List<InterruptedResumeDirectlyTimes>>(
                    json,
                    object : TypeToken<List<InterruptedResumeDirectlyTimes>>() {}.type
                )
            } catch (e: Exception) {
                null
            } ?: return mutableMapOf()

            // Uppercasing here matches the uppercased lookups in getResumeCount, removeResumeTime
            // and incrementResumeCount.
            return list.associateBy { it.deviceAddress.uppercase(Locale.ROOT) }.toMutableMap()
        }

        private fun saveResumeTimesMap(map: Map<String, InterruptedResumeDirectlyTimes>) {
            saveResumeTimes(map.values.toList())
        }

        private fun saveDfuRecords(list: List<DfuRecord>) {
            SharedPrefs.putString("ota-dfu-record-list", gson.toJsonOrEmpty(list))
        }

        /**
         * Any parse exception or null result becomes an empty list, so callers never see null.
         */
        private fun loadDfuRecords(): List<DfuRecord> {
            val json = SharedPrefs.getString("ota-dfu-record-list", "") ?: ""
            return try {
                gson.fromJson<List<DfuRecord>>(
                    json,
                    object : TypeToken<List<DfuRecord>>() {}.type
                )
            } catch (e: Exception) {
                null
            } ?: emptyList()
        }

        private fun saveInterruptedPowerCycles(list: List<String>) {
            SharedPrefs.putString("ota-interrupted-did-power-cycle-system-list", gson.toJsonOrEmpty(list))
        }

        /**
         * Holds addresses of systems marked by addInterruptedPowerCycle; parse failures become an
         * empty list.
         */
        private fun loadInterruptedRecords(): List<String> {
            val json = SharedPrefs.getString("ota-interrupted-did-power-cycle-system-list", "") ?: ""
            return try {
                gson.fromJson<List<String>>(
                    json,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) {
                null
            } ?: emptyList()
        }

        /**
         * Unlike the power-cycle and resume records, DFU records match the address exactly,
         * including letter case, and the first match wins.
         */
        fun findDfuRecord(system: TASystem?): DfuRecord? {
            system ?: return null
            val address = system.deviceAddress ?: return null
            return loadDfuRecords().firstOrNull { it.deviceAddress == address }
        }

        // ============================================================
        // DFU / Power cycle records
        // ============================================================
        @JvmStatic
        fun removeDfuRecord(system: TASystem?) {
            // Rewrites the list without entries for this address; it saves even when nothing was
            // removed.
            val addr = system?.deviceAddress ?: return
            val filtered = loadDfuRecords().filter { it.deviceAddress != addr }
            saveDfuRecords(filtered)
        }

        /**
         * Remove-then-append keeps at most one record per address, with the newest at the end; a
         * null system, address or info leaves storage untouched.
         */
        fun addDfuRecord(system: TASystem?, info: TAPSystemProductInfo?) {
            if (system == null || system.deviceAddress == null || info == null) return
            val addr = system.deviceAddress!!
            val record = DfuRecord(system, info)
            val list = loadDfuRecords().toMutableList()
            list.removeAll { it.deviceAddress == addr }
            list.add(record)
            saveDfuRecords(list)
        }

        /**
         * Same replacement as addDfuRecord, but builds the record from a firmware name instead of
         * product info.
         */
        fun addDfuRecordByName(system: TASystem?, firmwareName: String) {
            if (system == null || system.deviceAddress == null) return
            val addr = system.deviceAddress!!
            val record = DfuRecord(system, firmwareName)
            val list = loadDfuRecords().toMutableList()
            list.removeAll { it.deviceAddress == addr }
            list.add(record)
            saveDfuRecords(list)
        }

        @JvmStatic
        fun removeInterruptedPowerCycle(system: TASystem?) {
            // Matches case-insensitively, so a record stored as "AA:BB" is removed for "aa:bb".
            val address = system?.deviceAddress ?: return
            val list = loadInterruptedRecords().filterNot {
                it.uppercase(Locale.ROOT) == address.uppercase(Locale.ROOT)
            }
            saveInterruptedPowerCycles(list)
        }

        /**
         * Drops any earlier entry for the address in any case and stores it uppercased, so "aa:bb"
         * is kept once as "AA:BB".
         */
        fun addInterruptedPowerCycle(system: TASystem?) {
            val address = system?.deviceAddress ?: return
            val list = loadInterruptedRecords().toMutableList()
            list.removeAll { it.uppercase(Locale.ROOT) == address.uppercase(Locale.ROOT) }
            list.add(address.uppercase(Locale.ROOT))
            saveInterruptedPowerCycles(list)
        }

        /**
         * Returns -1 with no system or address, 0 with no stored record, otherwise the stored
         * count, so callers can tell a missing device from zero resumes.
         */
        fun getResumeCount(system: TASystem?): Int {
            val address = system?.deviceAddress ?: return -1
            val record = loadResumeTimes()[address.uppercase(Locale.ROOT)]
            return record?.count ?: 0
        }

        fun removeResumeTime(system: TASystem?) {
            val address = system?.deviceAddress ?: return
            val map = loadResumeTimes()
            // Writes back only when an entry was removed, avoiding a needless SharedPrefs write.
            if (map.remove(address.uppercase(Locale.ROOT)) != null) {
                saveResumeTimesMap(map)
            }
        }

        /**
         * A device with no record starts from count 0, so its first call stores 1 and the next
         * stores 2.
         */
        fun incrementResumeCount(system: TASystem?) {
            val addr = system?.deviceAddress ?: return
            val key = addr.uppercase(Locale.ROOT)
            val map = loadResumeTimes()
            val current = map[key] ?: InterruptedResumeDirectlyTimes(key, 0)
            map[key] = current.copy(count = current.count + 1)
            saveResumeTimesMap(map)
        }

        fun isInterruptedPowerCycle(system: TASystem?): Boolean {
            val address = system?.deviceAddress ?: return false
            return loadInterruptedRecords().any {
                it.uppercase(Locale.ROOT) == address.uppercase(Locale.ROOT)
            }
        }

        // ============================================================
        // Resume
        // ============================================================
        @JvmStatic
        fun isFirmwareUpdateSupported(system: TASystem?, isDfuActive: Boolean): Boolean {
            val record = findDfuRecord(system)
            return if (isDfuActive) {
                record != null
            } else if (record == null || record.modelTypeName == TAPSystemModelType.STM2.modelName) {
                PacketEncoder.hasFe24Characteristic
            } else {
                true
            }
        }

        // ============================================================
        // Permissions
        // ============================================================
        fun checkUpdatePermission(
            context: Context?,
            info: TAPSystemProductInfo?,
            callback: AvailabilityCallback,
        ) {
            if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
                postAvailableState(callback, FirmwareUpdateAvailableState.ALLOWED)
                return
            }
            // postFailure returns Unit, so return postFailure(...) both reports and exits.
            if (info == null) return postFailure(callback)
            val url = info.buildAdOtaUrl() ?: return postFailure(callback)

            httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = postFailure(callback)
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early returns inside
                    // this block.
                    response.use {
                        if (!response.isSuccessful) return postFailure(callback)
                        try {
                            // A missing body throws here and is reported by the outer catch as
                            // onFailure.
                            val body = response.body!!.string()
                            // A body that does not parse, or parses without data, is treated as
                            // DISABLED, not as a failure.
                            val data = try {
                                gson.fromJson<EchoApiResponse<EchoFirmwareUpdateAvailableResponse>>(
                                    body,
                                    object : TypeToken<EchoApiResponse<EchoFirmwareUpdateAvailableResponse>>() {}.type
                                )
                            } catch (e: Exception) {
                                null
                            }?.data
                                ?: return postAvailableState(callback, FirmwareUpdateAvailableState.DISABLED)

                            if (!data.isEnabled()) return postAvailableState(callback, FirmwareUpdateAvailableState.DISABLED)
                            // When the switch says no device check is needed, the block list is
                            // not downloaded.
                            if (!data.isCheckRequired()) return postAvailableState(callback, FirmwareUpdateAvailableState.ALLOWED_SKIP_DEVICE_CHECK)

                            // The result comes later from the download callback; this handler
                            // returns once the request is queued.
                            downloadBlockListFile(context, data.getDownloadUrl(), callback)
                        } catch (e: Exception) {
                            postFailure(callback)
                        }
                    }
                }
            })
        }

        /**
         * Saves the block list under an SVS folder in the app storage Documents directory, or in
         * public Documents when no context is given.
         */
        private fun downloadBlockListFile(
            context: Context?,
            url: String,
            callback: AvailabilityCallback,
        ) {
            val base = context?.let {
                FileStorage.instance.getStorageDir(it, Environment.DIRECTORY_DOCUMENTS)
            } ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)

            downloadFile(
                url = url,
                destinationFolder = File(base, "SVS"),
                fileName = "firmware_update_not_allow_devices.json",
                callback = object : ProfileRepository {
                    override fun onProgress(progress: Int) = Unit
                    // Any download error maps to DISABLED and goes straight to the caller rather
                    // than through the main Handler.
                    override fun onError(msg: String) = callback.onAvailableState(
                        FirmwareUpdateAvailableState.DISABLED
                    )

                    // A file that cannot be read yields ALLOWED, while readable text that does not
                    // parse yields DISABLED; otherwise the list decides between ALLOWED and
                    // ALLOWED_DEVICE_BLOCKED.
                    override fun onComplete(downloadFile: File) {
                        val json = runCatching { downloadFile.readText() }.getOrElse {
                            return postAvailableState(
                                callback,
                                FirmwareUpdateAvailableState.ALLOWED
                            )
                        }
                        val list = try {
                            gson.fromJson<EchoFirmwareUpdateNotAllowDevices>(
                                json,
                                object : TypeToken<EchoFirmwareUpdateNotAllowDevices>() {}.type
                            )
                        } catch (e: Exception) {
                            null
                        }
                            ?: return postAvailableState(
                                callback,
                                FirmwareUpdateAvailableState.DISABLED
                            )

                        val allowed = list.isUpdateAllowed()
                        postAvailableState(
                            callback,
                            if (allowed) FirmwareUpdateAvailableState.ALLOWED else FirmwareUpdateAvailableState.ALLOWED_DEVICE_BLOCKED
                        )
                    }
                }
            )
        }

        // ============================================================
        // Download
        // ============================================================
        private fun fileNameFromUrl(url: String): String =
            if (url.contains("?")) {
                url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("?"))
            } else {
                url.substring(url.lastIndexOf("/") + 1)
            }

        /**
         * Network, HTTP and unexpected errors reach the callback through the main Handler, while
         * progress, completion and errors during streaming are called on the OkHttp callback
         * thread.
         */
        fun downloadFile(
            url: String,
            destinationFolder: File,
            fileName: String?,
            callback: ProfileRepository,
        ) {
            httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    mainHandler.post {
                        callback.onError("Network error: ${e.message}")
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!response.isSuccessful) {
                            mainHandler.post {
                                callback.onError("HTTP ${response.code}: ${response.message}")
                            }
                            return
                        }

                        try {
                            val body = response.body!!
                            val total = body.contentLength()

                            // File.delete removes the folder only if it is empty or a plain file;
                            // mkdirs then makes sure the folder exists before the file is opened.
                            destinationFolder.delete()
                            destinationFolder.mkdirs()

                            // A null fileName falls back to the name taken from the URL.
                            val file = fileName?.let { File(destinationFolder, it) }
                                ?: File(destinationFolder, fileNameFromUrl(url))

                            var input: InputStream? = null
                            var output: FileOutputStream? = null
                            try {
                                input = body.byteStream()
                                output = FileOutputStream(file)
                                val buffer = ByteArray(2048)
                                var downloaded = 0L
                                var read: Int

                                // Copies in 2048-byte chunks until read returns -1 at end of
                                // stream.
                                while (input.read(buffer).also { read = it } != -1) {
                                    output.write(buffer, 0, read)
                                    downloaded += read
                                    // contentLength is -1 when the size is unknown, so no progress
                                    // is sent then; otherwise 512 of 2048 bytes reports 25.
                                    if (total > 0) {
                                        callback.onProgress(((downloaded * 100) / total).toInt())
                                    }
                                }

                                callback.onComplete(file)
                            } catch (e: IOException) {
                                callback.onError("IO error during download: ${e.message}")
                            } finally {
                                input?.close()
                                output?.close()
                            }
                        } catch (e: Exception) {
                            mainHandler.post { callback.onError("Unexpected error: ${e.message}") }
                        }
                    }
                }
            })
        }

        /**
         * Same as downloadFile with the file name taken from the URL.
         */
        fun downloadFileWithoutName(
            url: String,
            destinationFolder: File,
            callback: ProfileRepository,
        ) {
            downloadFile(url, destinationFolder, null, callback)
        }


        /**
         * Wraps a firmware name in product info and runs the full permission-then-fetch check.
         */
        fun checkUpdateAvailabilityByName(
            context: Context?,
            firmwareName: String,
            callback: FirmwareCallback,
        ) {
            checkUpdateAvailability(context, TAPSystemProductInfo(firmwareName), callback)
        }

        fun isBleProxyEnabled(): Boolean = PacketEncoder.hasFe24Characteristic

        /**
         * Blocked, disabled and failed permission checks all reach the caller as onError with an
         * empty message; only the two allowed states go on to fetchProductInfo.
         */
        @JvmStatic
        fun checkUpdateAvailability(
            context: Context?,
            info: TAPSystemProductInfo?,
            callback: FirmwareCallback,
        ) {
            checkUpdatePermission(context, info, object : AvailabilityCallback {
                override fun onAvailableState(state: FirmwareUpdateAvailableState) {
                    when (state) {
                        FirmwareUpdateAvailableState.ALLOWED,
                        FirmwareUpdateAvailableState.ALLOWED_SKIP_DEVICE_CHECK -> fetchProductInfo(
                            info,
                            callback
                        )

                        else -> postErrorMessage("", callback)
                    }
                }

                override fun onFailure() = postErrorMessage("", callback)
            })
        }

        /**
         * Every outcome reaches the callback on the main thread: onProductData on success, onError
         * with a short reason for null info, no URL, network, HTTP, parse or missing-data cases.
         */
        fun fetchProductInfo(info: TAPSystemProductInfo?, callback: FirmwareCallback) {
            if (info == null) return postErrorMessage("Invalid product info", callback)
            val url = info.buildOtaUrl() ?: return postErrorMessage("Invalid URL", callback)

            httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = postErrorMessage("Network error: ${e.message}", callback)
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        if (!response.isSuccessful) return postErrorMessage("HTTP ${response.code}: ${response.message}", callback)
                        try {
                            val body = response.body!!.string()
                            val parsed = try {
                                gson.fromJson<EchoApiResponse<EchoFirmwarePackageInfoResponse>>(
                                    body,
                                    object : TypeToken<EchoApiResponse<EchoFirmwarePackageInfoResponse>>() {}.type
                                )
                            } catch (e: Exception) {
                                null
                            } ?: return postErrorMessage("JSON parse error", callback)

                            // A parsed response without data is reported as "No such product".
                            parsed.data?.let {
                                postProductData(it.toFirmwareDownloadInfo(), callback)
                            } ?: postErrorMessage("No such product", callback)
                        } catch (e: JsonSyntaxException) {
                            postErrorMessage("JSON parse error: ${e.message}", callback)
                        } catch (e: Exception) {
                            postErrorMessage("Unexpected error: ${e.message}", callback)
                        }
                    }
                }
            })
        }

        /**
         * Skips the permission check and fetches package info directly for a firmware name.
         */
        @JvmStatic
        fun fetchProductInfoByName(firmwareName: String, callback: FirmwareCallback) {
            fetchProductInfo(TAPSystemProductInfo(firmwareName), callback)
        }

        /**
         * Each post helper hands delivery to mainHandler so callers receive results on the main
         * thread, and each returns Unit so it can appear in a return expression.
         */
        private fun postErrorMessage(msg: String, callback: FirmwareCallback) {
            mainHandler.post { deliverErrorMessage(callback, msg) }
        }

        private fun deliverErrorMessage(callback: FirmwareCallback, msg: String) {
            callback.onError(msg)
        }

        private fun postProductData(data: FirmwarePackageInfo, callback: FirmwareCallback) {
            mainHandler.post { deliverProductData(callback, data) }
        }

        private fun deliverProductData(callback: FirmwareCallback, data: FirmwarePackageInfo) {
            callback.onProductData(data)
        }

        private fun postAvailableState(callback: AvailabilityCallback, state: FirmwareUpdateAvailableState) {
            mainHandler.post { deliverAvailableState(callback, state) }
        }

        private fun deliverAvailableState(callback: AvailabilityCallback, state: FirmwareUpdateAvailableState) {
            callback.onAvailableState(state)
        }

        private fun postFailure(callback: AvailabilityCallback) {
            mainHandler.post { deliverFailure(callback) }
        }

        private fun deliverFailure(callback: AvailabilityCallback) {
            callback.onFailure()
        }

        /**
         * Opens the zip with GBK entry names, makes sure the target folder exists, then extracts
         * on the IO dispatcher while a child coroutine reports progress. onSuccess or onError runs
         * in the caller's context, onProgress on Dispatchers.Default.
         */
        suspend fun unzipFirmware(
            zipFile: File, destDir: File, callback: UnzipCallback,
        ) = coroutineScope {
            val zip = try {
                ZipFile(zipFile).apply { charset = java.nio.charset.Charset.forName("GBK") }
            } catch (e: Exception) {
                // Errors opening the zip or creating the folder return before the finally block,
                // so the zip file is kept in those cases.
                callback.onError(e.message ?: "Unknown error");
                return@coroutineScope
            }

            if (!destDir.exists() && !destDir.mkdirs()) {
                callback.onError("Failed to create directory: ${destDir.absolutePath}");
                return@coroutineScope
            }

            // Polls every 50 ms, sends only positive percentages, and stops at 100 or on
            // cancellation.
            val progressJob = launch(Dispatchers.Default) {
                val progressTracker = zip.progressMonitor
                while (isActive) {
                    delay(50)
                    val progress = progressTracker.percentDone
                    if (progress > 0) callback.onProgress(progress)
                    if (progress >= 100) break
                }
            }

            try {
                withContext(Dispatchers.IO) { zip.extractAll(destDir.absolutePath) }
                callback.onSuccess(destDir)
            } catch (e: Exception) {
                callback.onError("Unzip failed: ${e.message}")
            } finally {
                // coroutineScope waits for its children, so without this cancel a failed
                // extraction that never reaches 100 would leave the poller looping and the call
                // would never return.
                progressJob.cancel()
                // The source zip is deleted after success or failure once extraction was
                // attempted.
                zipFile.delete()
            }
        }
    }

    /**
     * Last progress step written to the log, used to skip repeated lines for the same step.
     */
    private var lastProgress = 0

    /**
     * STARTED or RESUMED counts as Foreground; anything below is Background.
     */
    private fun getAppStateName() = if (
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    ) "Foreground" else "Background"

    // Used for firmware update auto-testing log
    private var logDate: Date? = null

    fun logOtaStart(context: Context?, rssi: Int) {
        writeLog(
            context,
            "Starting OTA (${totalCount + 1}) [RSSI: $rssi, AppState: ${getAppStateName()}]",
            false
        )
    }

    /**
     * Only multiples of ten are logged. Example: 10 logs, a repeated 10 is skipped, 15 is ignored,
     * 20 logs.
     */
    private val progressSteps = setOf(10, 20, 30, 40, 50, 60, 70, 80, 90, 100)

    fun logProgress(context: Context?, progress: Int, rssi: Int) {
        if (progress !in progressSteps || lastProgress == progress) return
        lastProgress = progress
        writeLog(
            context,
            "Progress = $progress% [RSSI: $rssi, AppState: ${getAppStateName()}]",
            false
        )
    }

    /**
     * The true flag adds a separator line after this entry, marking the end of one run.
     */
    fun logOtaFailure(context: Context?, failureLine: Int, rssi: Int) {
        writeLog(
            context,
            "OTA Completed (Failure) [RSSI: $rssi, AppState: ${getAppStateName()}, " +
                    "FailureLine: $failureLine] " +
                    "<Total: $totalCount, Success: $successCount, Failure: $failureCount>",
            true
        )
    }

    fun logUpdateError(context: Context?, message: String, rssi: Int) {
        writeLog(
            context,
            "OTA Error Occurs [RSSI: $rssi, AppState: ${getAppStateName()}] $message",
            false
        )
    }

    fun logOtaCompleted(context: Context?, rssi: Int) {
        writeLog(
            context,
            "OTA Completed (Success) [RSSI: $rssi, AppState: ${getAppStateName()}] " +
                    "<Total: $totalCount, Success: $successCount, Failure: $failureCount>",
            true
        )
    }

    /**
     * Does nothing without a context. The folder path comes from logDate, and HH_mm_ss keeps
     * colons out of the folder name, while each line is stamped with the current time.
     */
    private fun writeLog(context: Context?, content: String, isEndRemarks: Boolean) {
        if (context == null) return

        if (logDate == null) {
            logDate = Date()
        }

        val _date = logDate!!

        @SuppressLint("SimpleDateFormat") val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val dateStr: String = dateFormat.format(_date)

        @SuppressLint("SimpleDateFormat") val dateFormat2 = SimpleDateFormat("yyyy-MM-dd HH_mm_ss")
        val dateTimeFileNameStr: String = dateFormat2.format(_date)

        @SuppressLint("SimpleDateFormat") val dateFormat3 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateTimeContentStr: String = dateFormat3.format(Date())

        val dir = File(
            FileStorage.instance.getStorageDir(
                context,
                Environment.DIRECTORY_DOCUMENTS
            ), "ota-auto-testing/$dateStr/$dateTimeFileNameStr"
        )
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, "firmware-update-auto-testing-log.txt")
        try {
            // Opens in append mode so earlier lines stay; the writer is closed even if a write
            // fails, and IO errors are only printed.
            val writer = FileWriter(file, true)
            try {
                writer.append("[$dateTimeContentStr] $content\n")
                if (isEndRemarks) writer.append("----------------------------------------\n")
            } finally {
                writer.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
