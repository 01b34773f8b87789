/*
 * Wraps four device services, all created over BLE, behind callback-style requests that each get
 * one result on the main thread. A request method builds a per-call key from an ObserverKey name
 * plus the current millis, adds it to pendingObserverKeys, registers a NotificationCenter handler
 * for that key, schedules a timeout on the main thread and then sends the device command off the
 * calling thread. Device replies arrive in the observer overrides, which search
 * pendingObserverKeys by substring and post the decoded value to every matching key. The reply
 * handler and the timeout race to remove the key, and the winner delivers the result. dispose
 * tears all of this down.
 */
package com.melrerex.svs.utils

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.melrerex.svs.model.NotificationCenter
import com.melrerex.svs.model.TAPSystemFeatureType
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingService
import com.tellefen.tymappplatform.TAService.TA17UltraPresetProcessingService.TA17UltraPresetProcessingServiceObserver
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver
import com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService.TAOtaSignalDataProcessingService
import com.tellefen.tymappplatform.TAService.TAOtaSignalDataProcessingService.TAOtaSignalDataProcessingServiceObserver
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver
import com.tellefen.tymappplatform.utils.TAPropertyType
import app.common.ByteDecoder
import app.common.OtaFrameCodec
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Registers itself as observer of all four services it creates, so every device callback lands in
 * the overrides below. The optional configuration only controls whether connection-state changes
 * are forwarded, and a null configuration forwards them.
 */
class TAPlatformManager(
    private val context: Context,
    private val configuration: Configuration? = null,
) : TASystemServiceObserver,
    TADigitalSignalProcessingServiceObserver,
    TAOtaSignalDataProcessingServiceObserver,
    TA17UltraPresetProcessingServiceObserver {

    /**
     * Its single field set to false makes didConnectionStateChanged drop every connection event.
     */
    data class Configuration(
        val notifyConnectionStateChanged: Boolean
    )
    /**
     * Each keyName is the prefix of the per-request keys, and the observer overrides find those
     * keys with String.contains. Because matching is by substring, a new keyName must not contain
     * an existing one, or replies for one kind of request would also be posted to the other kind's
     * pending keys. DEVICE_CONNECTION is used bare, without a timestamp, as the broadcast name for
     * connection changes.
     */
    enum class ObserverKey(val keyName: String) {
        READ_BRIGHTNESS("read-brightness"),
        READ_FEATURE_LIST("read-feature-list"),
        READ_FIRMWARE_VERSION_IN_STANDARD_MODE("read-firmware-version-in-standard-mode"),
        READ_FIRMWARE_NAME_IN_STANDARD_MODE("read-firmware-name-in-standard-mode"),
        READ_FIRMWARE_VERSION_IN_DFU_MODE("read-firmware-version-in-dfu-mode"),
        READ_FIRMWARE_NAME_IN_DFU_MODE("read-firmware-name-in-dfu-mode"),
        READ_OFFSETS_FROM_PRESET("read-offsets-from-preset"),
        ENTER_STM2_DFU_MODE("enter-stm2-dfu-mode"),
        WRITE_STM2_START_OTA_UPLOAD("write-stm2-start-ota-upload"),
        WRITE_STM2_OTA_RAW_DATA("write-stm2-ota-raw-data"),
        WRITE_STM2_FINISH_OTA_UPLOAD("write-stm2-finish-ota-upload"),
        DEVICE_CONNECTION("device-connection"),
        ENTER_AUTO_EQ_MODE("enter-auto-eq-mode"),
        EXIT_AUTO_EQ_MODE("exit-auto-eq-mode"),
        ENABLE_AUTO_EQ_EFFECT_NO_OLED("enable-auto-eq-effect-in-processing"),
        DISABLE_AUTO_EQ_EFFECT_NO_OLED("disable-auto-eq-effect-in-processing"),
        ENABLE_AUTO_EQ_EFFECT_WITH_OLED("manually-enable-auto-eq-effect"),
        DISABLE_AUTO_EQ_EFFECT_WITH_OLED("manually-disable-auto-eq-effect"),
        START_SWEEP_TONE("start-sweep-tone"),
        STOP_SWEEP_TONE("stop-sweep-tone"),
        WRITE_AUTO_EQ_TONE_INCREMENT("write-auto-eq-tone-increment"),
        WRITE_AUTO_EQ_TONE_START_FREQ("write-auto-eq-tone-start-frequency"),
        WRITE_AUTO_EQ_TONE_END_FREQ("write-auto-eq-tone-end-frequency"),
        WRITE_AUTO_EQ_TONE_TYPE("write-auto-eq-tone-type"),
        WRITE_AUTO_EQ_TONE_CYCLE("write-auto-eq-tone-cycle"),
        WRITE_AUTO_EQ_TONE_STEPS("write-auto-eq-tone-steps"),
        AUTO_EQ_INTERRUPTED("auto-eq-interrupted"),
        WRITE_LPF_ON_OFF("write-low-pass-filter-on-off"),
        WRITE_PEQ1_ON_OFF("write-peq-1-on-off"),
        WRITE_PEQ2_ON_OFF("write-peq-2-on-off"),
        WRITE_PEQ3_ON_OFF("write-peq-3-on-off"),
        WRITE_PEQ4_ON_OFF("write-peq-4-on-off"),
        WRITE_PEQ5_ON_OFF("write-peq-5-on-off"),
        WRITE_PEQ6_ON_OFF("write-peq-6-on-off"),
        WRITE_RGC_ON_OFF("write-rgc-on-off"),
        WRITE_VOLUME("write-volume"),
        READ_AUTO_EQ_DATA_CHUNK_01("read-auto-eq-data-chunk-01"),
        READ_AUTO_EQ_DATA_CHUNK_02("read-auto-eq-data-chunk-02"),
        READ_AUTO_EQ_DATA_CHUNK_03("read-auto-eq-data-chunk-03"),
        READ_AUTO_EQ_DATA_CHUNK_04("read-auto-eq-data-chunk-04"),
        READ_SYSTEM_RSSI("read-system-rssi");

        /**
         * Appends the current time in milliseconds, giving for example read-brightness-<millis>.
         * Two calls of the same kind in the same millisecond yield the same key. The second call's
         * add to pendingObserverKeys then fails, and that request returns without ever calling its
         * callback.
         */
        fun uniqueObserverKey(): String {
            val timestamp = System.currentTimeMillis()
            return "$keyName-$timestamp"
        }

        /**
         * Puts the extension between the name and the time. readPresetOffsets passes the preset
         * ordinal, so PRESET2 gives read-offsets-from-preset-2-<millis>, which is the form
         * didRead17UltraPresetProperty searches for.
         */
        fun uniqueObserverKey(extension: String): String {
            val timestamp = System.currentTimeMillis()
            return "$keyName-$extension-$timestamp"
        }

        companion object
    }

    /**
     * The ordinal of each constant becomes part of the preset request key, with CURRENT as 0 and
     * PRESET3 as 3. didRead17UltraPresetProperty matches on those digits, so reordering or
     * inserting constants would send preset data to the wrong waiter.
     */
    enum class PresetOption {
        CURRENT,
        PRESET1,
        PRESET2,
        PRESET3;

        /**
         * Gives the property read from the device and also the key under which readAllPresets
         * stores that preset's bytes.
         */
        fun propertyType(): TAPropertyType {
            return when (this) {
                CURRENT -> TAPropertyType.CurrentPresetConfig
                PRESET1 -> TAPropertyType.Preset1Config
                PRESET2 -> TAPropertyType.Preset2Config
                PRESET3 -> TAPropertyType.Preset3Config
            }
        }
    }

    /**
     * The request methods call these only through mainHandler, so both run on the main thread.
     * Each request calls at most one of them, and calls none if its key collided with one already
     * pending.
     */
    interface Callback<T> {
        fun onResult(result: T)

        fun onFailure()
    }

    /**
     * Each service registers this manager as observer while its field is initialized, so callbacks
     * can arrive as soon as construction reaches that point. dispose is the only place where they
     * are unregistered.
     */
    private val systemService: TASystemService = TASystemService(context, TAProtocol.ProtocolType.BLE).apply {
        registerObserver(this@TAPlatformManager)
    }
    private val digitalSignalService: TADigitalSignalProcessingService =
        TADigitalSignalProcessingService(context, TAProtocol.ProtocolType.BLE).apply {
            registerObserver(this@TAPlatformManager)
        }
    private var otaSignalService: TAOtaSignalDataProcessingService =
        TAOtaSignalDataProcessingService(context, TAProtocol.ProtocolType.BLE).apply {
            registerObserver(this@TAPlatformManager)
        }
    /**
     * Preset read requests go through systemService.readProperty, while the replies are matched in
     * this observer's didRead17UltraPresetProperty.
     */
    private val presetService: TA17UltraPresetProcessingService =
        TA17UltraPresetProcessingService(context,
            TAProtocol.ProtocolType.BLE, null).apply {
            registerObserver(this@TAPlatformManager)
        }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The OTA start, raw data,
     * finish and RSSI requests send their commands here on the IO dispatcher. The other requests
     * use backgroundHandler instead.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A dedicated looper thread that runs the remaining device commands one at a time, in the
     * order they were posted. It is created on first use, and dispose counts as a use.
     */
    private val backgroundHandler: Handler by lazy {
        HandlerThread("TAPlatformManagerBackground").apply { start() }.let { Handler(it.looper) }
    }
    /**
     * All callback delivery and all timeout runnables run on this handler.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Maps a request key to its timeout runnable. A reply uses this map to cancel the timeout
     * through cancelPendingTimeout, and dispose uses it to remove every scheduled timeout from the
     * main queue.
     */
    private val pendingTimeouts: MutableMap<String, Runnable> = LinkedHashMap()
    /**
     * Holds the keys of requests still waiting. Set.remove returns true for only one caller, so
     * whichever of reply handler and timeout removes the key first wins, and the other does
     * nothing. The observer overrides also iterate this set to decide whom to notify.
     */
    private val pendingObserverKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val callbackRegistry: MutableMap<Any, Any> = ConcurrentHashMap()
    private val expiringValue = DelayedActionQueue()

    /**
     * The order matters. Observers are unregistered first, so no new device callbacks post to
     * keys. Then the NotificationCenter handlers and pending timeouts are removed, so requests
     * still in flight never call back. After this the manager cannot be reused, because its looper
     * has quit and its coroutine scope is cancelled.
     */
    fun dispose() {
        systemService.unregisterObserver(this)
        digitalSignalService.unregisterObserver(this)
        otaSignalService.unregisterObserver(this)
        presetService.unregisterObserver(this)
        NotificationCenter.removeObservers(this)
        pendingTimeouts.values.forEach { mainHandler.removeCallbacks(it) }
        pendingObserverKeys.clear()
        // quitSafely still runs messages that are already due, but later posts to
        // backgroundHandler are not delivered.
        backgroundHandler.looper.quitSafely()
        coroutineScope.cancel()
    }

    /**
     * Reads PRESET1, PRESET2, PRESET3 and CURRENT one after another, each read started from the
     * previous read's onResult on the main thread. The first failure or timeout ends the chain and
     * calls callback.onFailure once. The map is delivered only when all four entries are present.
     * Since each step may take up to its 3 s timeout, a failure can take about 12 s to surface.
     */
    fun readAllPresets(system: TASystem, callback: Callback<Map<TAPropertyType, ByteArray>>) {
        val result: MutableMap<TAPropertyType, ByteArray> = mutableMapOf()
        readPresetOffsets(system, PresetOption.PRESET1, object : Callback<ByteArray> {
            override fun onResult(p1: ByteArray) {
                result[PresetOption.PRESET1.propertyType()] = p1
                readPresetOffsets(system, PresetOption.PRESET2, object : Callback<ByteArray> {
                    override fun onResult(p2: ByteArray) {
                        result[PresetOption.PRESET2.propertyType()] = p2
                        readPresetOffsets(system, PresetOption.PRESET3, object : Callback<ByteArray> {
                            override fun onResult(p3: ByteArray) {
                                result[PresetOption.PRESET3.propertyType()] = p3
                                readPresetOffsets(system, PresetOption.CURRENT, object : Callback<ByteArray> {
                                    override fun onResult(current: ByteArray) {
                                        result[PresetOption.CURRENT.propertyType()] = current
                                        callback.onResult(result)
                                    }

                                    override fun onFailure() {
                                        callback.onFailure()
                                    }
                                })
                            }

                            override fun onFailure() {
                                callback.onFailure()
                            }
                        })
                    }

                    override fun onFailure() {
                        callback.onFailure()
                    }
                })
            }

            override fun onFailure() {
                callback.onFailure()
            }
        })
    }

    /**
     * Follows the pattern shared by the read methods: claim a key, register its handler, schedule
     * the 3 s timeout, then send the command. The brightness value comes from the Brightness
     * branch of didUpdateEqualizer, already divided by 10 there.
     */
    fun readBrightness(system: TASystem, callback: Callback<Int>) {
        val observerKey = ObserverKey.READ_BRIGHTNESS.uniqueObserverKey()
        // A false add means an identical key is already pending; see uniqueObserverKey.
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? Int
            // A reply of another type is ignored and leaves the key pending, so the request then
            // ends in onFailure at the timeout. For example, a reply at 1.2 s removes the key, and
            // the main-thread block cancels the 3 s timeout before delivering the value.
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        // Runs at 3 s unless it was cancelled, and does nothing if a reply already removed the
        // key. A reply that arrives after the timeout finds no key and is dropped.
        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        // The command is posted last, after the handler and timeout exist, so even a reply that
        // comes back at once finds its key.
        backgroundHandler.post {
            systemService.readProperty(system, TAPropertyType.Brightness)
        }
    }

    /**
     * Sends the request as a write of ProductName with no data. The name is taken from the
     * ProductName branch of didUpdateEqualizer, which decodes the bytes to text.
     */
    fun readFirmwareNameInStandardMode(system: TASystem, callback: Callback<String>) {
        val observerKey = ObserverKey.READ_FIRMWARE_NAME_IN_STANDARD_MODE.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? String
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        backgroundHandler.post {
            systemService.writeProperty(
                system,
                TAPropertyType.ProductName,
                null
            )
        }
    }

    /**
     * Uses the STV2OTAProductName property with a one-byte payload. The answer comes from the
     * STV2OTAProductName branch of didUpdateEqualizer.
     */
    fun readFirmwareNameInDfuMode(system: TASystem, callback: Callback<String>) {
        val observerKey = ObserverKey.READ_FIRMWARE_NAME_IN_DFU_MODE.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? String
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)
        val data = byteArrayOf(2)
        backgroundHandler.post {
            systemService.writeProperty(
                system,
                TAPropertyType.STV2OTAProductName,
                data
            )
        }
    }

    /**
     * Issued as a write of OtaVersion with no data, and the text comes from the OtaVersion branch
     * of didUpdateEqualizer. That branch is checked before ProductName, so a map holding both
     * reaches only the version waiters.
     */
    fun readFirmwareVersionInStandardMode(system: TASystem, callback: Callback<String>) {
        val observerKey = ObserverKey.READ_FIRMWARE_VERSION_IN_STANDARD_MODE.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? String
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        backgroundHandler.post {
            systemService.writeProperty(
                system,
                TAPropertyType.OtaVersion,
                null
            )
        }
    }

    fun readPresetOffsets(system: TASystem, presetOption: PresetOption, callback: Callback<ByteArray>) {
        // The preset ordinal in the key lets reads of different presets wait at the same time. A
        // reply for one preset is posted only to keys that carry that preset's digit.
        val observerKey = ObserverKey.READ_OFFSETS_FROM_PRESET.uniqueObserverKey(presetOption.ordinal.toString())
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? ByteArray
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        backgroundHandler.post {
            systemService.readProperty(
                system,
                presetOption.propertyType()
            )
        }
    }

    /**
     * The close command runs on the background thread while the state report is posted to the main
     * thread, so the two are not ordered relative to each other. The reported state 1 goes through
     * didConnectionStateChanged and is still subject to configuration.
     */
    fun closeSystem(system: TASystem, notifyConnectionStateChanged: Boolean = true) {
        backgroundHandler.post {
            systemService.closeSystem(system)
        }
        mainHandler.post {
            if (notifyConnectionStateChanged) {
                didConnectionStateChanged(system, 1)
            }
        }
    }

    /**
     * connect and disconnect only queue their command. They register no key and schedule no
     * timeout.
     */
    fun connect(system: TASystem) {
        backgroundHandler.post {
            systemService.connectToSystem(system)
        }
    }

    fun disconnect(system: TASystem) {
        backgroundHandler.post {
            systemService.disconnectToSystem(system)
        }
    }

    /**
     * Success is posted by didSTV2WriteSuccess when its map holds STV2OTAReboot. didSTM2OTAError
     * only prints a reboot error, so a failed reboot ends this request only through the 3 s
     * timeout.
     */
    fun enterDfuMode(system: TASystem, data: ByteArray, callback: Callback<Boolean>) {
        val observerKey = ObserverKey.ENTER_STM2_DFU_MODE.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        // Any post to this key counts as success, whatever value it carries.
        NotificationCenter.registerHandler(observerKey, this) { _ ->
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(true)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)
        backgroundHandler.post {
            systemService.writeProperty(
                system,
                TAPropertyType.STV2OTAReboot,
                data
            )
        }
    }

    /**
     * A false or missing reply and a timeout both retry with retries - 1 and a fresh key, so
     * retries = 2 allows up to three attempts and about 9 s before onFailure. didSTV2FinishSuccess
     * posts true. didSTM2OTAError posts false when the error names STV2OTABaseAddress.
     */
    fun finishOtaUpload(
        system: TASystem,
        data: ByteArray,
        retries: Int,
        callback: Callback<Boolean>
    ) {
        val observerKey = ObserverKey.WRITE_STM2_FINISH_OTA_UPLOAD.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this,
            NotificationCenter.NotificationQueue.Background) { result ->
            val success = result as? Boolean
            // Unlike the read methods, this claims the key even when the value is not a Boolean.
            // The check success == true then treats null as a failure.
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    if (success == true) {
                        callback.onResult(true)
                    } else {
                        if (retries > 0) {
                            // Each retry starts from the main thread and sends the same data again
                            // under a new timestamped key.
                            finishOtaUpload(system, data, retries - 1, callback)
                        } else {
                            callback.onFailure()
                        }
                    }
                }
            }
        }
        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    if (retries > 0) {
                        finishOtaUpload(system, data, retries - 1, callback)
                    } else {
                        callback.onFailure()
                    }
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        // The write is launched on the IO dispatcher after the handler and timeout are in place.
        coroutineScope.launch {
            systemService.writeProperty(
                system,
                TAPropertyType.STV2OTAFinish,
                data
            )
        }
    }

    fun readRssi(system: TASystem, callback: Callback<Int>) {
        val observerKey = ObserverKey.READ_SYSTEM_RSSI.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this) { result ->
            val value = result as? Int
            if (value != null && pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    callback.onResult(value)
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        coroutineScope.launch {
            systemService.readRssi(system)
        }
    }

    /**
     * Sends the base address write. didSTV2WriteSuccess with STV2OTABaseAddress posts true, and an
     * STV2OTABaseAddress error posts false. There is no retry: false, null and the timeout all end
     * in onFailure.
     */
    fun startStm2OtaUpload(system: TASystem, data: ByteArray, callback: Callback<Boolean>) {
        val observerKey = ObserverKey.WRITE_STM2_START_OTA_UPLOAD.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        NotificationCenter.registerHandler(observerKey, this,
            NotificationCenter.NotificationQueue.Background) { result ->
            val success = result as? Boolean
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    cancelPendingTimeout(observerKey)
                    if (success == true) {
                        callback.onResult(true)
                    } else {
                        callback.onFailure()
                    }
                }
            }
        }

        val timeout = Runnable {
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                mainHandler.post {
                    callback.onFailure()
                }
            }
        }
        pendingTimeouts[observerKey] = timeout
        mainHandler.postDelayed(timeout, 3_000L)

        coroutineScope.launch {
            systemService.writeProperty(
                system,
                TAPropertyType.STV2OTABaseAddress,
                data
            )
        }
    }

    /**
     * Reports the milliseconds between claiming the key and handling the reply; for example, an
     * acknowledgement handled 40 ms later gives 40. No timeout is scheduled, so the callback runs
     * only when didSTV2WriteSuccess or an STV2OTARawData error posts to this key.
     */
    fun writeStm2OtaRawData(system: TASystem, data: ByteArray, callback: Callback<Long>) {
        val observerKey = ObserverKey.WRITE_STM2_OTA_RAW_DATA.uniqueObserverKey()
        if (!pendingObserverKeys.add(observerKey)) return
        val startTime = System.currentTimeMillis()
        NotificationCenter.registerHandler(observerKey, this,
            NotificationCenter.NotificationQueue.Background) { result ->
            val success = result as? Boolean
            if (pendingObserverKeys.remove(observerKey)) {
                NotificationCenter.removeObservers(this, observerKey)
                // The elapsed time is taken on the thread that runs the NotificationCenter
                // handler, before the hop to the main thread, so main-queue delay is not counted.
                if (success == true) {
                    val elapsedTime = System.currentTimeMillis() - startTime
                    mainHandler.post {
                        callback.onResult(elapsedTime)
                    }
                } else {
                    mainHandler.post {
                        callback.onFailure()
                    }
                }
            }
        }

        coroutineScope.launch {
            systemService.writeProperty(
                system,
                TAPropertyType.STV2OTARawData,
                data
            )
        }
    }

    /**
     * Posts under the bare device-connection name rather than a timestamped key, so every listener
     * of that name receives each state, whether it came from the device or from closeSystem.
     */
    override fun didConnectionStateChanged(system: TASystem, state: Int) {
        if (configuration != null) {
            if (!configuration.notifyConnectionStateChanged) {
                return
            }
        }

        NotificationCenter.post(ObserverKey.DEVICE_CONNECTION.keyName, state)
    }

    override fun didDiscoverSystem(system: TASystem, state: Int) {
    }

    /**
     * Only the first preset entry found is used, checked in the order CURRENT, 1, 2, 3. An entry
     * that is not a ByteArray is dropped, and the waiting read then times out.
     */
    override fun didRead17UltraPresetProperty(
        system: TASystem,
        map: HashMap<TAPropertyType, Any>?
    ) {
        if (map == null) return
        if (map.containsKey(TAPropertyType.CurrentPresetConfig)) {
            val value = map[TAPropertyType.CurrentPresetConfig]
            if (value is ByteArray) {
                // Every pending key for this preset receives the same array; for example,
                // read-offsets-from-preset-0-<millis> matches because CURRENT has ordinal 0.
                pendingObserverKeys.forEach { key ->
                    if (key.contains("${ObserverKey.READ_OFFSETS_FROM_PRESET.keyName}-0")) {
                        NotificationCenter.post(key, value)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.Preset1Config)) {
            val value = map[TAPropertyType.Preset1Config]
            if (value is ByteArray) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains("${ObserverKey.READ_OFFSETS_FROM_PRESET.keyName}-1")) {
                        NotificationCenter.post(key, value)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.Preset2Config)) {
            val value = map[TAPropertyType.Preset2Config]
            if (value is ByteArray) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains("${ObserverKey.READ_OFFSETS_FROM_PRESET.keyName}-2")) {
                        NotificationCenter.post(key, value)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.Preset3Config)) {
            val value = map[TAPropertyType.Preset3Config]
            if (value is ByteArray) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains("${ObserverKey.READ_OFFSETS_FROM_PRESET.keyName}-3")) {
                        NotificationCenter.post(key, value)
                    }
                }
            }
        }
    }

    override fun didWrite17UltraPresetProperty(
        system: TASystem,
        map: HashMap<TAPropertyType, Any>?
    ) {
    }

    override fun didSTM2OTAError(system: TASystem, map: HashMap<TAPropertyType, Any>?) {
        // The error map names the failed property under STM2OTAError. A missing entry, or a value
        // that is not a TAPropertyType, ends the call.
        val property = map?.get(TAPropertyType.STM2OTAError) as? TAPropertyType ?: return
        when (property) {
            TAPropertyType.STV2OTARawData -> {
                println("Dorin:error:STV2OTARawData")
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.WRITE_STM2_OTA_RAW_DATA.keyName)) {
                        NotificationCenter.post(key, false)
                    }
                }
           }
            // A reboot error only prints, so enterDfuMode finishes through its timeout.
            TAPropertyType.STV2OTAReboot -> {
                println("Dorin:error:STV2OTAReboot")
            }
            TAPropertyType.STV2OTABaseAddress -> {
                println("Dorin:error:STV2OTABaseAddress")
                // A base address error fails both the start and finish waiters. A pending
                // finishOtaUpload then retries, and a pending startStm2OtaUpload fails.
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.WRITE_STM2_FINISH_OTA_UPLOAD.keyName) || key.contains(ObserverKey.WRITE_STM2_START_OTA_UPLOAD.keyName)) {
                        println("Dorin:error:STV2OTABaseAddress-${key}")
                        NotificationCenter.post(key, false)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Ignores the map and posts true to every pending finish key.
     */
    override fun didSTV2FinishSuccess(system: TASystem, map: HashMap<TAPropertyType, Any>?) {
        pendingObserverKeys.forEach { key ->
            if (key.contains(ObserverKey.WRITE_STM2_FINISH_OTA_UPLOAD.keyName)) {
                println("Dorin:didSTV2FinishSuccess")
                NotificationCenter.post(key, true)
            }
        }
     }

    /**
     * Each success map is routed by the first property found, in the order reboot, base address,
     * raw data. Any other property is ignored.
     */
    override fun didSTV2WriteSuccess(system: TASystem, map: HashMap<TAPropertyType, Any>?) {
        if (map == null) return
        if (map.containsKey(TAPropertyType.STV2OTAReboot)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.ENTER_STM2_DFU_MODE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.STV2OTABaseAddress)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_STM2_START_OTA_UPLOAD.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.STV2OTARawData)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_STM2_OTA_RAW_DATA.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        }
    }

    override fun didUpdateBrightness(system: TASystem, brightness: Int) {
    }

    /**
     * Makes two independent passes over one map, and both can fire for the same map. The first
     * pass forwards whole multi-entry maps as auto EQ data chunks. The second is a single else-if
     * chain where the first property present wins, so branch order decides the routing when a map
     * carries several properties.
     */
    override fun didUpdateEqualizer(system: TASystem, map: HashMap<TAPropertyType, Any>?) {
        if (map == null) return
        // A chunk is recognized by two of its keys; for example, Turning together with
        // ROOMEQ3QFactor marks chunk 01. A single-entry map never counts as a chunk.
        if (map.keys.size > 1) {
            if (map.containsKey(TAPropertyType.Turning) && map.containsKey(TAPropertyType.ROOMEQ3QFactor)) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_AUTO_EQ_DATA_CHUNK_01.keyName)) {
                        NotificationCenter.post(key, map)
                    }
                }
            } else if (map.containsKey(TAPropertyType.ROOMEQ4OnOff) && map.containsKey(TAPropertyType.ROOMEQ_Gain)) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_AUTO_EQ_DATA_CHUNK_02.keyName)) {
                        NotificationCenter.post(key, map)
                    }
                }
            } else if (map.containsKey(TAPropertyType.ROOMEQ9OnOff) && map.containsKey(TAPropertyType.ROOMEQ12QFactor)) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_AUTO_EQ_DATA_CHUNK_03.keyName)) {
                        NotificationCenter.post(key, map)
                    }
                }
            } else if (map.containsKey(TAPropertyType.ROOMEQ13OnOff) && map.containsKey(TAPropertyType.ROOMEQ16QFactor)) {
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_AUTO_EQ_DATA_CHUNK_04.keyName)) {
                        NotificationCenter.post(key, map)
                    }
                }
            }
        }

        // The second pass starts here.
        if (map.containsKey(TAPropertyType.OtaVersion)) {
            val value = map[TAPropertyType.OtaVersion]
            if (value is ByteArray) {
                // Converts the bytes to hex and back into UTF-8 text, the String type that the
                // standard-mode handlers expect.
                val decodeValue = OtaFrameCodec.hexToUtf8(ByteDecoder.bytesToHex(value))
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_FIRMWARE_VERSION_IN_STANDARD_MODE.keyName)) {
                        NotificationCenter.post(key, decodeValue)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.ProductName)) {
            val value = map[TAPropertyType.ProductName]
            if (value is ByteArray) {
                val decodeValue = OtaFrameCodec.hexToUtf8(ByteDecoder.bytesToHex(value))
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_FIRMWARE_NAME_IN_STANDARD_MODE.keyName)) {
                        NotificationCenter.post(key, decodeValue)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.STV2OTAProductName)) {
            val value = map[TAPropertyType.STV2OTAProductName]
            if (value is ByteArray) {
                // Unlike the standard-mode branches, the DFU-mode text has every '?' character
                // removed after decoding.
                val decodeValue = (OtaFrameCodec.hexToUtf8(ByteDecoder.bytesToHex(value))).replace("?", "")
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_FIRMWARE_NAME_IN_DFU_MODE.keyName)) {
                        NotificationCenter.post(key, decodeValue)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.STV2OTAVersion)) {
            val value = map[TAPropertyType.STV2OTAVersion]
            if (value is ByteArray) {
                val decodeValue = (OtaFrameCodec.hexToUtf8(ByteDecoder.bytesToHex(value))).replace("?", "")
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_FIRMWARE_VERSION_IN_DFU_MODE.keyName)) {
                        NotificationCenter.post(key, decodeValue)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.Feature)) {
            // Passes the whole map to availableFeatures and posts the result without a type check.
            val value = TAPSystemFeatureType.availableFeatures(map)
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.READ_FEATURE_LIST.keyName)) {
                    NotificationCenter.post(key, value)
                }
            }
        } else if (map.containsKey(TAPropertyType.Brightness)) {
            val value = map[TAPropertyType.Brightness]
            // Only a Short is accepted. Integer division by 10 yields an Int, so 755 becomes 75,
            // which matches readBrightness's Int cast. Any other type leaves the read to time out.
            if (value is Short) {
                val brightness = value / 10
                pendingObserverKeys.forEach { key ->
                    if (key.contains(ObserverKey.READ_BRIGHTNESS.keyName)) {
                        NotificationCenter.post(key, brightness)
                    }
                }
            }
        } else if (map.containsKey(TAPropertyType.StartRoomFix)) {
            // From here on, each branch acknowledges a write by posting true to the waiters of the
            // matching ObserverKey, ignoring the value stored in the map.
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.ENTER_AUTO_EQ_MODE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.StopRoomFix)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.EXIT_AUTO_EQ_MODE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.EnableRoomEQ)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.ENABLE_AUTO_EQ_EFFECT_NO_OLED.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.DisableRoomEQ)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.DISABLE_AUTO_EQ_EFFECT_NO_OLED.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.EnableRoomEQOLED)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.ENABLE_AUTO_EQ_EFFECT_WITH_OLED.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.DisableRoomEQOLED)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.DISABLE_AUTO_EQ_EFFECT_WITH_OLED.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXToneIncrement)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_INCREMENT.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXFreqStart)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_START_FREQ.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXFreqStop)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_END_FREQ.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXToneType)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_TYPE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXToneSteps)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_STEPS.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.ROOMFIXToneCycle)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_AUTO_EQ_TONE_CYCLE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.StartSweep)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.START_SWEEP_TONE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.StopSweep)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.STOP_SWEEP_TONE.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.LPOnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_LPF_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ1OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ1_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ2OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ2_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ3OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ3_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ4OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ4_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ5OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ5_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.PEQ6OnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_PEQ6_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.RGCOnOff)) {
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.WRITE_RGC_ON_OFF.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        } else if (map.containsKey(TAPropertyType.Volume)) {
            // Volume updates are not forwarded to any observer.
        } else if (map.containsKey(TAPropertyType.InterruptRoomFix)) {
            // Volume is checked first, so a map holding both Volume and InterruptRoomFix never
            // reaches this branch.
            pendingObserverKeys.forEach { key ->
                if (key.contains(ObserverKey.AUTO_EQ_INTERRUPTED.keyName)) {
                    NotificationCenter.post(key, true)
                }
            }
        }
    }

    override fun didUpdateOtaData(system: TASystem, data: ByteArray) {
    }

    override fun didUpdatePresetName(system: TASystem, index: Int, name: String) {
    }

    /**
     * Each RSSI report goes unchanged to every pending RSSI key. A report that arrives with no
     * RSSI key pending is dropped.
     */
    override fun didUpdateRssi(system: TASystem, rssi: Int) {
        pendingObserverKeys.forEach { key ->
            if (key.contains(ObserverKey.READ_SYSTEM_RSSI.keyName)) {
                NotificationCenter.post(key, rssi)
            }
        }
    }

    override fun didWriteFail(success: Boolean) = Unit

    override fun didWriteSuccess(system: TASystem, data: ByteArray) = Unit

    /**
     * Removes the runnable from both the map and the main queue. A key without an entry, such as
     * one from a raw data write, does nothing.
     */
    private fun cancelPendingTimeout(observerKey: String) {
        pendingTimeouts.remove(observerKey)?.let { mainHandler.removeCallbacks(it) }
    }
}
