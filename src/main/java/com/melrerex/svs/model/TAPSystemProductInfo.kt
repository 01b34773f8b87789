/*
 * Models one product's identity, built either from a firmware name string or from a product name
 * plus a model type. It also tracks the reported firmware version and the update package, which
 * stay null until updateFirmwareVersion and updatePackageInfo set them. The firmware-name
 * constructor splits the string with the companion's parseFirmwareName. Server and email names
 * come from the product type and default to empty strings. The OTA URL builders join the
 * configured base URL with the server and model names, and return null when a name is blank or
 * building fails.
 */
package com.melrerex.svs.model

import android.net.Uri
import app.audio3.FirmwarePackageInfo
import app.common.AppConstants

/**
 * Identity of one SVS product (names, product type, model type) together with
 * its reported firmware version and the matching update package info.
 */
class TAPSystemProductInfo {
    val firmwareName: String
    val productName: String
    val productType:  TAPSystemProductType
    val modelType:    TAPSystemModelType
    private val serverName: String
    val emailName:    String
    var firmwareVersion: String? = null
        private set
    var packageInfo: FirmwarePackageInfo? = null
        private set

    constructor(firmwareName: String) {
        this.firmwareName = firmwareName
        val (name, type) = Companion.parseFirmwareName(firmwareName)
        productName = name
        productType = TAPSystemProductType.fromProductName(productName)
        modelType   = type
        serverName  = productType.serverName ?: ""
        emailName   = productType.emailName  ?: ""
    }

    constructor(productName: String, modelType: TAPSystemModelType) {
        // STM1 gets no model suffix, matching parseFirmwareName, which keeps the whole string as
        // the name for STM1.
        firmwareName = if (modelType == TAPSystemModelType.STM1) {
            productName
        } else {
            "$productName ${modelType.firmwareName}"
        }
        this.productName = productName
        productType = TAPSystemProductType.fromProductName(productName)
        this.modelType = modelType
        serverName  = productType.serverName ?: ""
        emailName   = productType.emailName  ?: ""
    }

    /**
     * Resolves the product name used to query the OTA server.
     *
     * On UAT/SIT/DEBUG builds, SB 17 Ultra with firmware 3.6.2 to 3.6.6 uses the
     * SB 5000 server name. App Store builds append the official suffix.
     */
    private fun resolveServerName(): String {
        var name = serverName
        // The override below needs firmwareVersion to be set first; a null version is never in the
        // set, so the plain name is kept.
        val isTestBuild = AppBuildConfigType.current in setOf(
            AppBuildConfigType.UAT,
            AppBuildConfigType.SIT,
            AppBuildConfigType.DEBUG,
        )
        if (isTestBuild &&
            productType == TAPSystemProductType.SVS_SB_17_ULTRA &&
            firmwareVersion in setOf("3.6.2", "3.6.3", "3.6.4", "3.6.5", "3.6.6")
        ) {
            // Falls back to this product's own serverName when SB 5000 has none.
            name = TAPSystemProductType.SVS_SB_5000.serverName ?: serverName
        }

        // The suffix is added after the override, so an overridden name gets it too; a blank name
        // stays blank, so buildOtaUrl still returns null.
        if (AppBuildConfigType.current == AppBuildConfigType.AppStore && name.isNotBlank()) {
            name += "_OFFICIAL_V4"
        }
        return name
    }

    // OTA server endpoints
    fun buildAdOtaUrl(): String? = try {
        val base = AppConstants.otaServerUrl
        // This `return null` leaves the whole function, not just the try block.
        val adModelName = modelType.serverName?.takeIf { it.isNotBlank() } ?: return null
        Uri.parse(base).buildUpon()
            .appendPath("AD_OTA_AVAILABLE")
            .appendPath(adModelName)
            .build()
            .toString()
    } catch (e: Exception) {
        // A parse or config failure returns the same null as a missing model name, so callers
        // can't tell the two apart.
        null
    }

    fun buildOtaUrl(): String? = try {
        val base = AppConstants.otaServerUrl
        // Uses the build-dependent name from resolveServerName, not the raw serverName field.
        val sn = resolveServerName().takeIf { it.isNotBlank() } ?: return null
        val mn = modelType.serverName?.takeIf { it.isNotBlank() } ?: return null
        Uri.parse(base).buildUpon()
            .appendPath(sn)
            .appendPath(mn)
            .build()
            .toString()
    } catch (e: Exception) {
        null
    }

    val packageVersion: String
        get() =  packageInfo?.latestVersion ?: "UNKNOWN"
    val firmwareVersionOrUnknown: String
        get() = firmwareVersion ?: "UNKNOWN"

    fun matchesFirmware(firmwareName: String): Boolean {
        // Both sides are normalised the same way, so "SB 1000" and "SVSSB 1000" give the same
        // product name.
        val (productName, modelType) = Companion.parseFirmwareName(firmwareName)
        return this.productName == productName && this.modelType == modelType
    }

    fun matchesProduct(productName: String, modelType: TAPSystemModelType) =
        this.productName == productName && this.modelType == modelType

    fun isStm2() = (modelType == TAPSystemModelType.STM2)

    fun isUpdateAvailable(): Boolean {
        val fwv = firmwareVersion ?: return false
        // The version comparison is left to the build config; the result is false while either
        // value is missing.
        return packageInfo?.let { AppBuildConfigType.current.shouldUpdate(fwv, it.latestVersion) } ?: false
    }

    fun updateFirmwareVersion(version: String) { firmwareVersion = version }
    fun updatePackageInfo(packageInfo: FirmwarePackageInfo) { this.packageInfo = packageInfo }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("productName=").append(productName)
        sb.append(", modelType=").append(modelType.modelName)
        sb.append(", productType=").append(productType)
        sb.append(", emailName=").append(emailName)
        // Logs the raw product-type value, not what resolveServerName would return.
        sb.append(", serverName=").append(serverName)
        sb.append(", firmwareVersion=").append(firmwareVersionOrUnknown)
        sb.append(", packageVersion=").append(packageVersion)
        return "TAPSystemProductInfo<$sb>"
    }

    companion object {

        /**
         * Example: if some model's firmwareName is found at index 8, the text before it is trimmed
         * and prefixed, so " SB 1000" becomes "SVSSB 1000".
         */
        fun parseFirmwareName(firmwareName: String): Pair<String, TAPSystemModelType> {
            val (type, index) = findModelType(firmwareName)
            // STM1 also covers the no-match case with index -1, where substring would throw, so
            // the whole string is used.
            val raw = if (type == TAPSystemModelType.STM1) firmwareName
                      else firmwareName.substring(0, index)
            // The prefix check is case-sensitive, and "SVS" is prepended with no space.
            val name = raw.trim().let { if (it.startsWith("SVS")) it else "SVS$it" }
            return name to type
        }

        fun findModelType(firmwareName: String): Pair<TAPSystemModelType, Int> {
            // Entries are checked in declaration order and the first hit wins; entries with a null
            // firmwareName are skipped.
            for (type in TAPSystemModelType.entries) {
                type.firmwareName?.let { name ->
                    val index = firmwareName.indexOf(name)
                    if (index != -1) return type to index
                }
            }
            // The index is -1 only when no entry matched.
            return TAPSystemModelType.STM1 to -1
        }

    } // Companion
}
