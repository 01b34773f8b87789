/*
 * Gson model of a firmware package reply, of which only version and url are read, through
 * toFirmwareDownloadInfo.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class EchoFirmwarePackageInfoResponse(
    @SerializedName("brand")
    private val brand: String,
    @SerializedName("version")
    private val version: String,
    @SerializedName("model")
    private val model: String,
    @SerializedName("url")
    private val downloadURL: String,
    @SerializedName("regionCode")
    private val regionCode: String,
    @SerializedName("timeout")
    private val timeoutMillis: Int,
) {

    /**
     * supportUpdate is always true here, with url becoming downloadUrl and version becoming
     * latestVersion.
     */
    fun toFirmwareDownloadInfo(): FirmwarePackageInfo {
        return FirmwarePackageInfo(
            supportUpdate = true,
            downloadUrl = downloadURL,
            latestVersion = version,
        )
    }
}
