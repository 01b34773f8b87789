/*
 * Captures a one-time snapshot of the connected subwoofer, its product and firmware details, the
 * app build, the process lifecycle state and the phone's battery, network, model and OS, and turns
 * it into Android Bundles for analytics events. Either constructor reads every value once, so a
 * payload kept for later still reports the state from the moment it was built. Each bundle method
 * writes the same ten shared keys, then adds its own event fields, a dev_env entry outside the
 * AppStore build configuration, and finally rssi. Only the constructor that takes updateTime fills
 * the OTA usage time.
 */
package com.melrerex.svs.model

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.audio3.DeviceInfoHelper
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem

class AnalyticsPayload {

    companion object

    private val subwooferAddress: String

    private val subwooferName: String

    private val productInfo: String

    private val upgradeVersion: String

    private val appInfo: String

    private val appState: String

    private val batteryLevel: Int

    private val device: String

    private val networkType: String

    /**
     * Null when the four-argument constructor is used, so the status and OTA usage bundles then
     * leave out ota_usage_time.
     */
    private val otaUsageTime: String?

    private val rssi: Int

    private val osInfo: String

    constructor(context: Context, system: TASystem?, productInfo: TAPSystemProductInfo?, rssi: Int) {
        // A null system yields the literal text Unknown for both address and name, so every bundle
        // still carries both keys.
        if (null != system) {
            subwooferAddress = system.deviceAddress
            subwooferName = system.deviceName
        } else {
            subwooferAddress = "Unknown"
            subwooferName = "Unknown"
        }

        this.productInfo = DeviceInfoHelper.getProductInfo(productInfo)
        upgradeVersion = DeviceInfoHelper.getUpgradeVersion(productInfo)
        appInfo = AppBuildConfigType.appVersion
        // Foreground when the process-wide lifecycle is STARTED or RESUMED, that is while some
        // activity of the app is visible; CREATED and earlier states report Background.
        appState = if (ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
        ) "Foreground" else "Background"
        batteryLevel = DeviceInfoHelper.getBatteryLevel(context)
        // Manufacturer and model are joined by one space, while osInfo has no space after Android:
        // release 14 with SDK level 34 gives Android14 SDK34.
        device = "${Build.MANUFACTURER} ${Build.MODEL}"
        osInfo = "Android${Build.VERSION.RELEASE} SDK${Build.VERSION.SDK_INT}"
        networkType = DeviceInfoHelper.getNetworkType(context)
        otaUsageTime = null
        this.rssi = rssi
    }

    /**
     * Same derivation as the four-argument constructor, plus updateTime stored verbatim as the OTA
     * usage time.
     */
    constructor(context: Context, system: TASystem?, productInfo: TAPSystemProductInfo?, updateTime: String, rssi: Int) {
        if (null != system) {
            subwooferAddress = system.deviceAddress
            subwooferName = system.deviceName
        } else {
            subwooferAddress = "Unknown"
            subwooferName = "Unknown"
        }

        this.productInfo = DeviceInfoHelper.getProductInfo(productInfo)
        upgradeVersion = DeviceInfoHelper.getUpgradeVersion(productInfo)
        appInfo = AppBuildConfigType.appVersion
        appState = if (ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
        ) "Foreground" else "Background"
        batteryLevel = DeviceInfoHelper.getBatteryLevel(context)
        device = "${Build.MANUFACTURER} ${Build.MODEL}"
        osInfo = "Android${Build.VERSION.RELEASE} SDK${Build.VERSION.SDK_INT}"
        networkType = DeviceInfoHelper.getNetworkType(context)
        otaUsageTime = updateTime
        this.rssi = rssi
    }


    /**
     * Failure event bundle with the shared fields plus the caller's failure code, class, function
     * and line; it never writes the OTA usage time, even when one was captured.
     */
    fun toDfuFailureBundle(code: AnalyticsDFUFailureCode, failureCls: String, failureFunc: String, failureLine: Int) = Bundle().apply {
        putString("subwoofer_address", subwooferAddress)
        putString("subwoofer_name", subwooferName)
        putString("product_info", productInfo)
        putString("upgrade_version", upgradeVersion)
        putString("app_info", appInfo)
        putString("app_state", appState)
        putString("device", device)
        putString("os_info", osInfo)
        putInt("battery_level", batteryLevel)
        putString("network_type", networkType)

        // The enum ordinal is sent, not the name, so reordering or inserting
        // AnalyticsDFUFailureCode constants changes the numbers reported for existing failures.
        putInt("failure_code", code.ordinal)
        putString("failure_class", failureCls)
        putString("failure_func", failureFunc)
        putInt("failure_line", failureLine)

        // Every build configuration except AppStore adds its preprocessorMacros text under
        // dev_env.
        if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
            putString("dev_env", AppBuildConfigType.current.preprocessorMacros)
        }

        putInt("rssi", rssi)
    }

    /**
     * Status event bundle with the code's description under ota_status, and the usage time only
     * when the payload was built with one.
     */
    fun toDfuStatusBundle(code: AnalyticsDFUStatusCode) = Bundle().apply {
        putString("subwoofer_address", subwooferAddress)
        putString("subwoofer_name", subwooferName)
        putString("product_info", productInfo)
        putString("upgrade_version", upgradeVersion)
        putString("app_info", appInfo)
        putString("app_state", appState)
        putString("device", device)
        putString("os_info", osInfo)
        putInt("battery_level", batteryLevel)
        putString("network_type", networkType)
        putString("ota_status", code.description)
        if (null != otaUsageTime) {
            putString("ota_usage_time", otaUsageTime)
        }

        if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
            putString("dev_env", AppBuildConfigType.current.preprocessorMacros)
        }

        putInt("rssi", rssi)
    }

    /**
     * Same as the status bundle without ota_status; a payload from the four-argument constructor
     * gives only the shared fields, dev_env and rssi.
     */
    fun toOtaUsageBundle() = Bundle().apply {
        putString("subwoofer_address", subwooferAddress)
        putString("subwoofer_name", subwooferName)
        putString("product_info", productInfo)
        putString("upgrade_version", upgradeVersion)
        putString("app_info", appInfo)
        putString("app_state", appState)
        putString("device", device)
        putString("os_info", osInfo)
        putInt("battery_level", batteryLevel)
        putString("network_type", networkType)
        if (null != otaUsageTime) {
            putString("ota_usage_time", otaUsageTime)
        }

        if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
            putString("dev_env", AppBuildConfigType.current.preprocessorMacros)
        }

        putInt("rssi", rssi)
    }

    /**
     * Plain event bundle that ignores any captured usage time.
     */
    fun toBundle() = Bundle().apply {
        putString("subwoofer_address", subwooferAddress)
        putString("subwoofer_name", subwooferName)
        putString("product_info", productInfo)
        putString("upgrade_version", upgradeVersion)
        putString("app_info", appInfo)
        putString("app_state", appState)
        putString("device", device)
        putString("os_info", osInfo)
        putInt("battery_level", batteryLevel)
        putString("network_type", networkType)

        if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
            putString("dev_env", AppBuildConfigType.current.preprocessorMacros)
        }

        putInt("rssi", rssi)
    }

    /**
     * Both null and 0 omit in_background_time, so a zero duration cannot be told apart from no
     * value; any other value, negative ones included, is written as is.
     */
    fun toBackgroundBundle(backgroundTime: Long?) = Bundle().apply {
        putString("subwoofer_address", subwooferAddress)
        putString("subwoofer_name", subwooferName)
        putString("product_info", productInfo)
        putString("upgrade_version", upgradeVersion)
        putString("app_info", appInfo)
        putString("app_state", appState)
        putString("device", device)
        putString("os_info", osInfo)
        putInt("battery_level", batteryLevel)
        putString("network_type", networkType)

        if (AppBuildConfigType.current != AppBuildConfigType.AppStore) {
            putString("dev_env", AppBuildConfigType.current.preprocessorMacros)
        }

        if ((null != backgroundTime) && (0L != backgroundTime)) {
            putLong("in_background_time", backgroundTime)
        }

        putInt("rssi", rssi)
    }

}
