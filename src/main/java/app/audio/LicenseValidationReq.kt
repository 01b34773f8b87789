package app.audio

import com.google.gson.annotations.SerializedName

/**
 * Model post to backend for license validation
 */
data class LicenseValidationReq(
    /** App name */
    @SerializedName("app_name") val app_name: String,
    /**
     * App platform
     */
    @SerializedName("os") val os: String? = "Android",
    /** Unique key of license */
    @SerializedName("licence_key") val licence_key: String,
)
