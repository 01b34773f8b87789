/*
 * Gson model of one device entry; a field that is absent from the JSON is left null.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class EchoFirmwareUpdateDeviceInfo(
    @SerializedName("manufacturer")
    val manufacturer: String?,
    @SerializedName("brand")
    val brand: String?,
    @SerializedName("model")
    val model: String?
)
