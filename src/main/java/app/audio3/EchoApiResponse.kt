/*
 * Gson envelope for an API reply: code and message strings, and a payload of type T that may be
 * null.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class EchoApiResponse<T>(
    @SerializedName("code")
    private val code: String,
    @SerializedName("message")
    private val message: String,
    @SerializedName("data")
    val data: T?,
)
