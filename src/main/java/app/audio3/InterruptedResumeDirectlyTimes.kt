/*
 * Gson-mapped count kept per device address, with SerializedName fixing the JSON keys
 * independently of the property names.
 */
package app.audio3

import com.google.gson.annotations.SerializedName

data class InterruptedResumeDirectlyTimes(
        @SerializedName("deviceAddress")
        val deviceAddress: String,

        @SerializedName("count")
        val count: Int
) {
    override fun toString(): String {
        return "InterruptedResumeDirectlyTimes<deviceAddress=$deviceAddress, count=$count>"
    }
}
