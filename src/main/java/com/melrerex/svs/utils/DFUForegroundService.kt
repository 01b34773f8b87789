/*
 * Runs a firmware update for a TASystem device as an Android foreground service, driven by intents
 * that carry an action plus the bin file path and the device name and address. Entering DFU mode
 * reads the device presets and then sends the package's reboot command. A separate start-upload
 * intent splits the package into chunks, sends a start frame, writes the chunks one at a time with
 * a bounded retry, and then sends a finish frame. Each stage is published through the shared flows
 * in FlowHolder and the notification, and failures go to Crashlytics. All upload state lives in
 * mutable fields that each new entry intent resets.
 */
package com.melrerex.svs.utils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.melrerex.svs.R
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import kotlinx.coroutines.flow.MutableSharedFlow
import app.common.OtaNotificationHelper
import app.audio3.FirmwarePackage
import app.audio3.FrameBuilder
import com.tellefen.tymappplatform.utils.TAPropertyType
import java.io.File

class DFUForegroundService : Service() {

    /**
     * Chunks of the current firmware package, written in order; beginUpload and both entry
     * handlers replace the list and reset chunkIndex to 0.
     */
    private var chunks = listOf<ByteArray>()
    /**
     * Index of the next chunk to write; it only moves forward after a successful write, so it also
     * equals the number of chunks already confirmed.
     */
    private var chunkIndex = 0

    /**
     * Tracks whether startForeground has been called, so later intents only refresh the
     * notification instead of starting foreground again.
     */
    private var foregroundRunning = false

    private lateinit var platformManager: TAPlatformManager
    private val mainHandler = Handler(Looper.getMainLooper())

    // chunk size to upload at a time
    private val chunkSize = FrameBuilder.validateOffset(65536)

    // consecutive failures of the current chunk
    private var chunkRetryCount = 0

    private var lastProgress = -1

    // Shared flows observed outside the service
    object FlowHolder {
        /**
         * Each flow has no replay and one extra buffer slot, and the publish helpers use tryEmit.
         * A value sent with no collector is dropped, and a value that finds the buffer full is
         * also dropped, so collectors see only what arrives while they are subscribed.
         */
        val progressFlow = MutableSharedFlow<Int>(extraBufferCapacity = 1)
        val statusFlow = MutableSharedFlow<DFUForegroundServiceStatus>(extraBufferCapacity = 1)
        val resultFlow = MutableSharedFlow<Map<*, *>>(extraBufferCapacity = 1)
    }

    /**
     * publish upload progress
     */
    private fun publishProgress(progress: Int) {
        FlowHolder.progressFlow.tryEmit(progress)
    }

    /**
     * publish OTA status
     */
    private fun publishStatus(status: DFUForegroundServiceStatus) {
        FlowHolder.statusFlow.tryEmit(status)
    }

    private fun publishResult(result: Map<*, *>) {
        FlowHolder.resultFlow.tryEmit(result)
    }

    /**
     * Writes one chunk and reduces the platform callback to true or false; the Long result is
     * ignored.
     */
    private fun uploadChunk(
        system: TASystem,
        chunk: ByteArray,
        callback: (Boolean) -> Unit
    ) {
        // Raises the priority of whichever thread calls this, which is the main thread for the
        // first chunk and the callback thread for later ones.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        platformManager.writeStm2OtaRawData(system, chunk, object : TAPlatformManager.Callback<Long> {
            override fun onResult(data: Long) {
                callback(true)
            }

            override fun onFailure() {
                callback(false)
            }
        })
    }

    /**
     * send upload finish command
     * retryTimes: how many times to retry if command fails
     */
    private fun finishUpload(
        system: TASystem,
        retryTimes: Int,
        callback: (Boolean) -> Unit
    ) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // Builds the finish frame from the same chunkSize used by the start frame; retryTimes is
        // passed straight to finishOtaUpload.
        val frame = FrameBuilder.buildFinishFrame(chunkSize)
        platformManager.finishOtaUpload(system, frame, retryTimes, object : TAPlatformManager.Callback<Boolean> {
            override fun onResult(data: Boolean) {
                callback(true)
            }
            override fun onFailure() {
                callback(false)
            }
        })
    }

    /**
     * this function:
     * 1. shows notification to user
     * 2. sends upload start command
     * 3. starts uploading firmware chunks
     */
    private fun startFirmwareUpload(system: TASystem, firmware: FirmwarePackage) {
        // shows foreground notification
        OtaNotificationHelper.showNotification(this, getString(prepareTextId))
        // A value of -1 tells collectors that the upload is being prepared but no chunk has been
        // written yet.
        publishProgress(-1)

        // beginUpload loads the chunks and sends the start upload command
        beginUpload(system, firmware) { beginSuccess ->
            if (beginSuccess) {
                OtaNotificationHelper.showProgress(this, getString(progressTextId, 0), 0)
                publishStatus(DFUForegroundServiceStatus.START_UPLOAD_SUCCESSFUL)
                publishProgress(0)

                // starts uploading chunks
                uploadNextChunk(system)
            } else {
                reportOtaFailure("START_UPLOAD", "startSTM2OtaUpload callback onFailure")
                publishStatus(DFUForegroundServiceStatus.START_UPLOAD_FAILED)
            }
        }
    }

    /**
     * Resets the chunk list, index and retry count from the package so the upload starts from
     * chunk 0 on every path. An empty package fails right away without sending the start frame.
     */
    private fun beginUpload(
        system: TASystem,
        firmwarePackage: FirmwarePackage,
        callback: (Boolean) -> Unit
    ) {
        this.firmwarePackage = firmwarePackage
        chunks = firmwarePackage.getChunks()
        chunkIndex = 0
        chunkRetryCount = 0
        if (chunks.isEmpty()) {
            callback(false)
            return
        }
        // The start frame is built from chunkSize, and the Boolean result is ignored: any onResult
        // counts as success.
        platformManager.startStm2OtaUpload(system, FrameBuilder.buildUserAppFrame(chunkSize), object : TAPlatformManager.Callback<Boolean> {
            override fun onResult(data: Boolean) {
                callback(true)
            }

            override fun onFailure() {
                callback(false)
            }
        })
    }

    // upload the chunks linearly
    // when a chunk upload failed, retry (set retryCount) -- here stuck at the same chunk
    // when a chunk upload success -- move to next chunk
    private fun uploadNextChunk(system: TASystem) {

        // Each chunk write is started from the callback of the one before, so only one write is
        // ever in flight. Once chunkIndex reaches chunks.size, control moves to the finish stage.
        if (chunkIndex < chunks.size) {
            val chunk = chunks[chunkIndex]

            uploadChunk(system, chunk) { chunkSuccess ->
                if (chunkSuccess) {
                    // success -- move to next chunk
                    chunkIndex++
                    chunkRetryCount = 0
                    // Records when the last chunk succeeded so reportOtaFailure can report how
                    // long the upload has been stalled.
                    lastChunkMs = System.currentTimeMillis()
                } else {
                    // failed -- retry
                    chunkRetryCount++
                    chunkFailureTotal++
                }
                // A chunk gets one first attempt plus three retries. Failures in a row push
                // chunkRetryCount to 1, 2 and 3, and each time the same chunk is retried. On the
                // fourth failure it becomes 4, the upload stops, and no further write is
                // scheduled.
                if (chunkRetryCount > 3) {
                    reportOtaFailure(
                        "UPLOADING_RAW_DATA",
                        "total chunk failures exceeded MAX_TOTAL_CHUNK_FAILURES=3 at line $chunkIndex / ${chunks.size}"
                    )
                    publishStatus(DFUForegroundServiceStatus.UPLOADING_RAW_DATA_FAILED)
                } else {
                    // Progress is the share of confirmed chunks, truncated. For example, 3 of 8
                    // chunks gives 0.375 × 100 = 37. After a failure the index has not moved, so
                    // the same value is published again before the retry.
                    val progress = ((chunkIndex.toFloat() / chunks.size) * 100).toInt()
                    OtaNotificationHelper.showProgress(this, getString(progressTextId, progress), progress)
                    publishProgress(progress)
                    uploadNextChunk(system)
                }
            }
        } else {
            // This status goes out as soon as every chunk is written, before the finish command is
            // answered.
            publishStatus(DFUForegroundServiceStatus.UPLOAD_COMPLETED_NEED_RECEIVE_DFU_SUCCESS)
            // The finish command gets retryTimes 2 here, while the intent-driven retry in
            // handleFinishUpload uses 0.
            finishUpload(system, 2) { finishSuccess ->
                if (!finishSuccess) {
                    reportOtaFailure(
                        "FINISH_UPLOAD",
                        "finishSTM2OtaUpload failed after retryTimes=2 (stuck at 100%)"
                    )
                    // On failure nothing is published, so collectors stay on the completed-upload
                    // status and the notification stays at its last progress value.
                    return@finishUpload
                }
                OtaNotificationHelper.showProgress(this, getString(progressTextId, 100), 100)
                publishProgress(100)
                publishStatus(DFUForegroundServiceStatus.RECEIVE_DFU_SUCCESS_NEED_CHECK)
            }
        }
    }

    /**
     * enter DFU mode
     */
    private fun handleEnterDfuMode(intent: Intent) {
        // If any of the three extras is missing, the intent is ignored with no status published.
        val binFilePath = intent.getStringExtra("DFU_BIN_FILE") ?: return
        val systemName = intent.getStringExtra("TASYSTEM_NAME") ?: return
        val systemAddress = intent.getStringExtra("TASYSTEM_ADDRESS") ?: return

        val firmwarePackage = FirmwarePackage(File(binFilePath))
        val tASystem = TASystem().apply {
            deviceName = systemName
            deviceAddress = systemAddress
        }

        this.firmwarePackage = firmwarePackage
        this.chunks = firmwarePackage.getChunks()
        this.chunkIndex = 0
        this.deviceName = systemName
        this.deviceMac = systemAddress
        this.firmwareFileName = firmwarePackage.binFile.name
        // The session start time is set here. handleStartUpload keeps it if it is non-zero, so the
        // total duration in failure reports runs from entering DFU mode.
        this.startTimeMs = System.currentTimeMillis()
        this.chunkFailureTotal = 0

        // Notification id 15 is the same one used by handleStartUpload and onStartCommand.
        if (!foregroundRunning) {
            startForeground(
                15,
                OtaNotificationHelper.createNotification(this, getString(prepareTextId))
            )
            foregroundRunning = true
        } else {
            OtaNotificationHelper.showNotification(this, getString(prepareTextId))
        }

        // The reboot command is sent whether or not the preset read succeeded; only a non-null
        // preset map is published as a result.
        enterDfuMode(tASystem) { presetData ->
            if (presetData != null) publishResult(presetData)
            platformManager.enterDfuMode(tASystem, firmwarePackage.getRebootCommand(), object : TAPlatformManager.Callback<Boolean> {
                override fun onResult(data: Boolean) {
                    publishStatus(DFUForegroundServiceStatus.ENTER_DFU_MODE_SUCCESSFUL)
                }

                override fun onFailure() {
                    reportOtaFailure("ENTER_DFU_MODE", "enterSTM2DFUMode callback onFailure")
                    publishStatus(DFUForegroundServiceStatus.ENTER_DFU_MODE_FAILED)
                }
            })
        }
    }

    /**
     * Resets the same state as handleEnterDfuMode but sets uploadStartMs, so failure reports can
     * separate upload time from total time. chunkRetryCount and the chunks are reset again inside
     * beginUpload.
     */
    private fun handleStartUpload(intent: Intent) {
        val binFilePath = intent.getStringExtra("DFU_BIN_FILE") ?: return
        val systemName = intent.getStringExtra("TASYSTEM_NAME") ?: return
        val systemAddress = intent.getStringExtra("TASYSTEM_ADDRESS") ?: return

        val firmwarePackage = FirmwarePackage(File(binFilePath))
        val tASystem = TASystem().apply {
            deviceName = systemName
            deviceAddress = systemAddress
        }

        this.firmwarePackage = firmwarePackage
        this.chunks = firmwarePackage.getChunks()
        this.chunkIndex = 0
        this.deviceName = systemName
        this.deviceMac = systemAddress
        this.firmwareFileName = firmwarePackage.binFile.name
        this.uploadStartMs = System.currentTimeMillis()
        if (startTimeMs == 0L) startTimeMs = uploadStartMs
        this.chunkFailureTotal = 0

        if (!foregroundRunning) {
            startForeground(
                15,
                OtaNotificationHelper.createNotification(this, getString(prepareTextId))
            )
        } else {
            OtaNotificationHelper.showNotification(this, getString(prepareTextId))
        }

        startFirmwareUpload(tASystem, firmwarePackage)
    }

    /**
     * Resends only the finish command, using the device from the intent and no retries. The chunk
     * state is left as it is, so a failure report still shows the last upload's counters.
     */
    private fun handleFinishUpload(intent: Intent) {
        val systemName = intent.getStringExtra("TASYSTEM_NAME") ?: return
        val systemAddress = intent.getStringExtra("TASYSTEM_ADDRESS") ?: return
        val tASystem = TASystem().apply {
            deviceName = systemName
            deviceAddress = systemAddress
        }

        // Shows 100% before the command is answered, since this is only reached after every chunk
        // has been written.
        OtaNotificationHelper.showProgress(this, getString(progressTextId, 100), 100)
        finishUpload(tASystem, 0) { success ->
            if (success) {
                publishStatus(DFUForegroundServiceStatus.RETRY_FINISH_UPLOAD_COMMAND_SUCCESSFUL)
            } else {
                reportOtaFailure(
                    "RETRY_FINISH_UPLOAD",
                    "finishSTM2OtaUpload retry failed at 100% (user-triggered retry)"
                )
                publishStatus(DFUForegroundServiceStatus.RETRY_FINISH_UPLOAD_COMMAND_FAILED)
            }
        }
    }

    /**
     * With auto testing the service stays in the foreground and keeps running. Otherwise
     * STOP_FOREGROUND_DETACH leaves the success notification on screen but no longer tied to the
     * service, and then the service stops.
     */
    private fun handleUpdateSuccessful(intent: Intent) {
        val supportAutoTesting = intent.getBooleanExtra("SUPPORT_AUTO_TESTING", false)
        OtaNotificationHelper.showNotification(this, getString(successTextId))
        if (!supportAutoTesting) {
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
            foregroundRunning = false
        }
    }

    private fun dispatchAction(intent: Intent) {
        // Actions that fromDescription does not recognise return null, and the intent is ignored.
        val action = DFUForegroundServiceAction.fromDescription(intent.action) ?: return
        when (action) {
            DFUForegroundServiceAction.ENTER_DFU_MODE -> handleEnterDfuMode(intent)
            DFUForegroundServiceAction.START_UPLOAD -> handleStartUpload(intent)
            DFUForegroundServiceAction.FINISH_UPLOAD -> handleFinishUpload(intent)
            DFUForegroundServiceAction.UPDATE_SUCCESSFUL -> handleUpdateSuccessful(intent)
            else -> {}
        }
    }

    // queries the device, then reads its data after a delay
    private fun enterDfuMode(system: TASystem, callback: (Map<*, *>?) -> Unit) {
        // The RSSI result is discarded; the presets are read 1000 ms later on the main looper
        // whatever the outcome.
        platformManager.readRssi(system, object : TAPlatformManager.Callback<Int> {
            override fun onResult(data: Int) {
            }

            override fun onFailure() {
            }
        })
        mainHandler.postDelayed({
            platformManager.readAllPresets(system, object : TAPlatformManager.Callback<Map<TAPropertyType, ByteArray>> {
                override fun onResult(data: Map<TAPropertyType, ByteArray>) {
                    // The map is passed on with TAPropertyType keys and raw byte values; failure
                    // passes null.
                    callback(data)
                }

                override fun onFailure() {
                    callback(null)
                }
            })
        }, 1000L)
    }

    /**
     * These fields are only read by reportOtaFailure. They start as "unknown" or 0 so a failure
     * reported before any entry intent still has values.
     */
    private lateinit var firmwarePackage: FirmwarePackage
    private var deviceName = "unknown"
    private var deviceMac = "unknown"
    private var firmwareFileName = "unknown"
    private var startTimeMs: Long = 0L
    private var uploadStartMs: Long = 0L
    private var lastChunkMs: Long = 0L
    private var chunkFailureTotal = 0

    /** best-effort failure report (custom keys → Crashlytics non-fatals + detail keys); own try-catch. */
    private fun reportOtaFailure(stage: String, reason: String) {
        try {
            val now = System.currentTimeMillis()
            // A timestamp that was never set is reported as -1 instead of a huge elapsed time.
            val totalMs = if (startTimeMs > 0) now - startTimeMs else -1L
            val uploadMs = if (uploadStartMs > 0) now - uploadStartMs else -1L
            val sinceLastChunkMs = if (lastChunkMs > 0) now - lastChunkMs else -1L
            val total = chunks.size
            // The percentage uses integer division, so 5 of 12 chunks gives 500 / 12 = 41, and an
            // empty chunk list gives -1.
            val percent = if (total > 0) (chunkIndex * 100) / total else -1

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCustomKey("ota_stage", stage)
            crashlytics.setCustomKey("ota_reason", reason)
            crashlytics.setCustomKey("ota_device_name", deviceName)
            crashlytics.setCustomKey("ota_device_mac", deviceMac)
            crashlytics.setCustomKey("ota_firmware_file", firmwareFileName)
            crashlytics.setCustomKey("ota_progress_percent", percent)
            crashlytics.setCustomKey("ota_chunk_index", chunkIndex)
            crashlytics.setCustomKey("ota_total_chunks", total)
            crashlytics.setCustomKey("ota_chunk_retry_times", chunkRetryCount)
            crashlytics.setCustomKey("ota_total_chunk_failures", chunkFailureTotal)
            crashlytics.setCustomKey("ota_total_duration_ms", totalMs)
            crashlytics.setCustomKey("ota_upload_duration_ms", uploadMs)
            crashlytics.setCustomKey("ota_ms_since_last_chunk", sinceLastChunkMs)
            // Every failure is recorded as a non-fatal exception whose message repeats the stage,
            // progress, chunk position and reason, after the custom keys are set.
            crashlytics.recordException(Exception("OTA failed at stage=$stage progress=$percent% chunk=$chunkIndex/$total reason=$reason"))
        } catch (_: Throwable) { }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // onCreate runs on the main thread, so this raises the main thread's priority for the
        // whole process.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        // One platform manager is created per service instance and is disposed in onDestroy.
        platformManager = TAPlatformManager(applicationContext, TAPlatformManager.Configuration(false))

        OtaNotificationHelper.createChannel(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the platform manager, so any callback still pending from it cannot be relied on
        // after the service is destroyed.
        platformManager.dispose()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what Android delivers when it restarts a sticky service with no pending
        // intent; the service keeps running and does nothing.
        if (intent == null) return START_STICKY

        // We must call startForeground immediately if not already running
        if (!foregroundRunning) {
            // Services started with startForegroundService must call startForeground promptly, so
            // it is done here before any intent-specific handling.
            startForeground(
                15,
                OtaNotificationHelper.createNotification(this, getString(prepareTextId))
            )
            foregroundRunning = true
        }

        // The intent is handled if it is a fresh start rather than a redelivery or retry, if it
        // still carries the bin file and address, or if the service is in the foreground.
        // Otherwise the service removes its notification and stops.
        if ((flags != START_FLAG_REDELIVERY && flags != START_FLAG_RETRY) ||
            (intent.hasExtra("DFU_BIN_FILE") && intent.hasExtra("TASYSTEM_ADDRESS")) ||
            foregroundRunning
        ) {
            dispatchAction(intent)
            return START_STICKY
        }

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    /**
     * Stops the service and removes its notification when the user removes the app's task, even if
     * an upload is still running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        /**
         * The notification strings are shared by all handlers. The progress string takes the
         * percentage as its format argument.
         */
        private val prepareTextId = R.string.about_this_subwoofer_fragment_prepare_update
        private val progressTextId = R.string.about_this_subwoofer_fragment_progress
        private val successTextId = R.string.about_this_subwoofer_fragment_update_successful

        /**
         * Each starter builds an explicit intent whose action is the enum's description, which is
         * what dispatchAction parses. A null context makes the call do nothing.
         */
        fun startEnterDfu(context: Context?, tASystem: TASystem, firmwarePackage: FirmwarePackage) {
            context?.apply {
                val intent = Intent(this, DFUForegroundService::class.java)
                intent.action = DFUForegroundServiceAction.ENTER_DFU_MODE.description
                intent.putExtra("DFU_BIN_FILE", firmwarePackage.binFile.absolutePath)
                intent.putExtra("TASYSTEM_NAME", tASystem.deviceName)
                intent.putExtra("TASYSTEM_ADDRESS", tASystem.deviceAddress)
                startForegroundService(intent)
            }
        }

        fun startUpload(context: Context?, tASystem: TASystem, firmwarePackage: FirmwarePackage) {
            context?.apply {
                val intent = Intent(this, DFUForegroundService::class.java)
                intent.action = DFUForegroundServiceAction.START_UPLOAD.description
                intent.putExtra("DFU_BIN_FILE", firmwarePackage.binFile.absolutePath)
                intent.putExtra("TASYSTEM_NAME", tASystem.deviceName)
                intent.putExtra("TASYSTEM_ADDRESS", tASystem.deviceAddress)
                startForegroundService(intent)
            }
        }

        /**
         * No bin file is sent here, because handleFinishUpload only needs the device name and
         * address.
         */
        fun finishUpload(context: Context?, tASystem: TASystem) {
           context?.apply {
               val intent = Intent (this, DFUForegroundService::class.java)
               intent.action = DFUForegroundServiceAction.FINISH_UPLOAD.description
               intent.putExtra("TASYSTEM_NAME", tASystem.deviceName)
               intent.putExtra("TASYSTEM_ADDRESS", tASystem.deviceAddress)
               startForegroundService(intent)
           }
        }

        fun updateSuccessful(context: Context?, tASystem: TASystem, supportAutoTesting: Boolean) {
            context?.apply {
                val intent = Intent (this, DFUForegroundService::class.java)
                intent.action = DFUForegroundServiceAction.UPDATE_SUCCESSFUL.description
                intent.putExtra("TASYSTEM_NAME", tASystem.deviceName)
                intent.putExtra("TASYSTEM_ADDRESS", tASystem.deviceAddress)
                intent.putExtra("SUPPORT_AUTO_TESTING", supportAutoTesting)
                startForegroundService(intent)
            }
        }

        /**
         * Exposes the progress string id so callers can format the same progress text as the
         * notification.
         */
        fun getProgressTextId() = progressTextId
    }
}
