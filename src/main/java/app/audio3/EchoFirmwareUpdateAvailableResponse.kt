/*
 * Gson model whose version field is read as flags, not as a version number, by isEnabled and
 * isCheckRequired.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class EchoFirmwareUpdateAvailableResponse(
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
    private val timeoutMillis: Int
) {
    fun getDownloadUrl(): String = downloadURL
    /**
     * Only the exact text "enable", in any letter case, counts; "enabled" gives false.
     */
    fun isEnabled(): Boolean = version.equals("enable", ignoreCase = true)

    /**
     * Any value that begins with "not_check", in any case, turns the check off.
     */
    fun isCheckRequired(): Boolean = !version.startsWith("not_check", ignoreCase = true)

}
