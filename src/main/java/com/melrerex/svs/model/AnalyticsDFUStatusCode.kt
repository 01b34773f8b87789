/*
 * Enumerates DFU status codes, each paired with a fixed lowercase snake_case description string
 * that matches its constant name.
 */
package com.melrerex.svs.model

enum class AnalyticsDFUStatusCode(val description: String) {
    ENTER_DFU_MODE("enter_dfu_mode"),
    DOWNLOAD_PACKAGE("download_package"),
    START_UPLOAD("start_upload"),
    UPLOAD_COMPLETED("upload_completed"),
    SUCCESSFUL("successful"),
    RESPONSE_TIMEOUT("response_timeout"),
    INTERRUPTED("interrupted"),
    NEW_PHONE_CONNECTION("new_phone_connection"),
    POWER_CYCLED_TO_RECOVER("power_cycled_to_recover")
}
