/*
 * Serializable record of one firmware update target: the subwoofer's name and address, its
 * firmware and package versions, and its product and model names. The SerializedName keys fix the
 * JSON field names independently of the Kotlin property names. A record is built from a TASystem
 * plus product info and can turn back into a product info object through toProductInfo.
 */
package com.melrerex.svs.model

import com.google.gson.annotations.SerializedName
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem

class DfuRecord(
    @SerializedName("deviceName")
    private val deviceName: String,
    @SerializedName("deviceAddress")
    val deviceAddress: String,
    @SerializedName("deviceVersion")
    val deviceVersion: String?,
    @SerializedName("packageVersion")
    val packageVersion: String?,
    @SerializedName("productName")
    val productName: String,
    @SerializedName("modelType")
    val modelTypeName: String,
) {

    /**
     * packageVersion is null when the product info has no packageInfo, and modelTypeName keeps the
     * model type's modelName so toProductInfo can map it back.
     */
    constructor(system: TASystem, productInfo: TAPSystemProductInfo) : this(
        system.deviceName,
        system.deviceAddress,
        productInfo.firmwareVersion,
        productInfo.packageInfo?.latestVersion,
        productInfo.productName,
        productInfo.modelType.modelName
    ) {

    }

    constructor(system: TASystem, firmwareName: String) : this(
        system,
        TAPSystemProductInfo(firmwareName)
    )

    /**
     * A model name fromModelName cannot match falls back to STM2. Only productName, the model type
     * and a non-null deviceVersion are carried over; packageVersion, name and address are not.
     */
    fun toProductInfo(): TAPSystemProductInfo {
        val modelType = TAPSystemModelType.fromModelName(modelTypeName) ?: TAPSystemModelType.STM2
        return TAPSystemProductInfo(productName, modelType).also { result ->
            deviceVersion?.let { version ->
                result.updateFirmwareVersion(version)
            }
        }
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is DfuRecord) return false

        if (deviceName != o.deviceName) return false
        if (deviceAddress != o.deviceAddress) return false
        if (deviceVersion != o.deviceVersion) return false
        if (packageVersion != o.packageVersion) return false
        if (productName != o.productName) return false
        if (modelTypeName != o.modelTypeName) return false

        return true
    }

    /**
     * Mixes the same six fields equals compares, with null versions counting as 0, so equal
     * records always share a hash code.
     */
    override fun hashCode(): Int {
        var result = deviceName.hashCode()
        result = 31 * result + deviceAddress.hashCode()
        result = 31 * result + (deviceVersion?.hashCode() ?: 0)
        result = 31 * result + (packageVersion?.hashCode() ?: 0)
        result = 31 * result + productName.hashCode()
        result = 31 * result + modelTypeName.hashCode()
        return result
    }

    override fun toString(): String {
        val deviceNamePart = "deviceName=$deviceName, "
        val deviceAddressPart = "deviceAddress=$deviceAddress, "
        val deviceVersionPart = "deviceVersion=$deviceVersion, "
        val packageVersionPart = "packageVersion=$packageVersion, "
        val productNamePart = "productName=$productName, "
        val modelTypeNamePart = "modelTypeName=$modelTypeName"
        // The prefix reads DFURecord, not the class name.
        return "DFURecord<" + deviceNamePart + deviceAddressPart + deviceVersionPart + packageVersionPart + productNamePart + modelTypeNamePart + ">"
    }
}
