/*
 * Keeps a map of audio input devices keyed by display name, publishes the names through LiveData,
 * and forwards effect, room-correction and mic-check work to a RoomFixController built from the
 * context and license. setDevices replaces the whole map, while connect and disconnect events add
 * or remove one entry, and selectedDevice picks from whatever the map holds at that moment. Engine
 * calls that change state are launched on Dispatchers.IO in viewModelScope, so they return at once
 * and are cancelled when the view model is cleared. The LiveData updates use setValue, so the
 * device methods must be called on the main thread.
 */
package app.audio4

import android.content.Context
import android.media.AudioDeviceInfo
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.audio.RecordSetting
import app.audio3.DeviceNotification
import app.common.FileStorage
import app.common.RoomFixController
import com.melrerex.svs.model.getDisplayName
import com.melrerex.svs.model.isBottomMic
import com.melrerex.svs.model.isBuiltinMic
import com.melrerex.svs.model.isSvsM1c1UsbAudio as isExternalUsbMic
import com.melrerex.svs.model.isKnownType
import app.audio.CurvePoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioDeviceViewModel(private val context: Context, private val license: String) : BaseViewModel() {
    private val audioEngine: RoomFixController = RoomFixController(context, license)
    private val engineStatus: MutableLiveData<*> = audioEngine.getStatus()
    private val engineLive: MutableLiveData<*> = audioEngine.getLevelState()
    private val connectedLive: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private var selectedDeviceName = "Unknown"
    /**
     * Display names are the keys, so two devices that share a name keep only the one added last.
     */
    private val devicesMap: HashMap<String, AudioDeviceInfo> = HashMap<String, AudioDeviceInfo>()
    private val devicesLive: MutableLiveData<HashMap<String, AudioDeviceInfo>> = MutableLiveData<HashMap<String, AudioDeviceInfo>>()
    private val deviceNamesLive: MutableLiveData<List<String>> = MutableLiveData<List<String>>()
    private val eventLive: MutableLiveData<DeviceNotification> = MutableLiveData<DeviceNotification>()
    val effectsStatus: LiveData<*> = audioEngine.getDeviceLive()
    val recordingStatus: MutableLiveData<*> = audioEngine.getStatusLive()

    fun applyCurve(setting: RecordSetting) {
        viewModelScope.launch(Dispatchers.IO) { audioEngine.applyFarField(setting) }
    }
    fun applyPeq(setting: RecordSetting) {
        viewModelScope.launch(Dispatchers.IO) { audioEngine.applyNearField(setting) }
    }

    fun reset() {
        viewModelScope.launch(Dispatchers.IO) { audioEngine.disconnect() }
    }

    fun clearRoomFix() {
        viewModelScope.launch(Dispatchers.IO) { audioEngine.clearRoomFix() }
    }

    fun onDeviceConnected(info: AudioDeviceInfo?) {
        if (info != null) {
            registerDevice(info)
            // The name list is updated before the event is posted, so an observer reacting to the
            // event already sees the new entry.
            eventLive.setValue(DeviceNotification(true, info))
        }
    }

    fun registerDevice(device: AudioDeviceInfo) {
        // Only input devices of a known type are tracked here, whereas setDevices filters on known
        // type alone.
        if (device.isSource && device.isKnownType()) {
            devicesMap[device.getDisplayName()] = device
            // A copied list is posted so observers hold a snapshot rather than a view of the map;
            // HashMap gives no fixed order.
            deviceNamesLive.setValue(ArrayList(devicesMap.keys))
        }
    }
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) { audioEngine.clearCache() }
    }

    val selectedDevice: AudioDeviceInfo?
        get() {
            return findDevice(devicesMap)
        }

    // 选择策略：优先返回符合条件的外接 USB 麦克风；否则返回底部内置麦克风；都没有则返回 null
    fun findDevice(devicesMap: HashMap<String, AudioDeviceInfo>): AudioDeviceInfo? {
        var bottomMicInfo: AudioDeviceInfo? = null
        // HashMap iteration order is unspecified, so with two qualifying external mics either may
        // be returned, and with two bottom mics the last one visited wins.
        for (info in devicesMap.values) {
            if (!info.isBuiltinMic()) {
                // 非内置麦：符合条件的外接设备直接返回
                if (info.isExternalUsbMic()) return info
            } else if (info.isBottomMic()) {
                // 记录底部内置麦，作为退化选择
                bottomMicInfo = info
            }
        }
        return bottomMicInfo
    }

    fun setDevices(devices: List<AudioDeviceInfo>) {
        val filtered = HashMap<String, AudioDeviceInfo>()
        for (info in devices) {
            if (info.isKnownType()) filtered[info.getDisplayName()] = info
        }
        // Clearing and refilling keeps the same map instance that getDevicesMap hands out.
        devicesMap.clear()
        devicesMap.putAll(filtered)
        // devicesLive gets the separate filtered map, so later register or unregister calls do not
        // change what it holds.
        devicesLive.setValue(filtered)
        deviceNamesLive.setValue(ArrayList(devicesMap.keys))
    }


    fun getDeviceName(i: Int): String {
        // A null name from the engine comes back as an empty string.
        return audioEngine.getNameById(i).orEmpty()
    }

    val devices: List<*>
        get() {
            return audioEngine.getNamedItems()
        }

    fun getDeviceIndex(name: String): Int {
        return audioEngine.indexOfName(name)
    }

    fun loadCurvePoints(uri: Uri?): ArrayList<CurvePoint> {
        var curvePoints = ArrayList<CurvePoint>()
        // A null uri or a file that yields no list gives an empty list, not null.
        if (uri != null) {
            val list = FileStorage.readCurveFile(context, uri)
            if (list != null) {
                curvePoints = list as ArrayList<CurvePoint>
            }
        }

        return curvePoints
    }

    fun getDevicesMap(): HashMap<String, AudioDeviceInfo> {
        // Returns the live map itself, so changes made by callers affect selectedDevice.
        return this.devicesMap
    }

    fun getDeviceNames(): MutableLiveData<List<String>> {
        return this.deviceNamesLive
    }
    val isReady: Boolean
        get() {
            return audioEngine.isFeatureEnabled()
        }

    suspend fun getEffectsStatus(setting: RecordSetting) = audioEngine.getEffectsStatus(setting)

    fun onDeviceDisconnected(info: AudioDeviceInfo?) {
        if (info != null) {
            unregisterDevice(info)
            eventLive.setValue(DeviceNotification(false, info))
        }
    }

    fun unregisterDevice(device: AudioDeviceInfo) {
        if (device.isSource && device.isKnownType()) {
            // Removal is by display name, so it drops whichever entry currently holds that name.
            devicesMap.remove(device.getDisplayName())
            deviceNamesLive.setValue(ArrayList(devicesMap.keys))
        }
    }

    fun runMicCheck(sampleRate: Int, audioFilePath: String, freqNum: Int, freqBandMinLow: Float, freqBandMinHigh: Float, freqBandMaxLow: Float, freqBandMaxHigh: Float): Int {
        // Runs synchronously on the caller's thread, unlike the launched engine calls.
        return audioEngine.runMicCheck(sampleRate, audioFilePath, freqNum, freqBandMinLow, freqBandMinHigh, freqBandMaxLow, freqBandMaxHigh)
    }


    fun startEngine() {
        // Each launch is independent, so startEngine followed quickly by stopEngine may run their
        // engine calls in either order.
        viewModelScope.launch(Dispatchers.IO) {
            audioEngine.saveSystemName()
        }
    }
    fun stopEngine() {
        viewModelScope.launch(Dispatchers.IO) {
            audioEngine.reset()
        }
    }
}
