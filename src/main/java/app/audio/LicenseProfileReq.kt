/*
 * Wraps a licence key, whose Gson name maps to the JSON field licence_key.
 */
package app.audio

import com.google.gson.annotations.SerializedName

data class LicenseProfileReq(
    @SerializedName("licence_key") val licence_key: String
)
