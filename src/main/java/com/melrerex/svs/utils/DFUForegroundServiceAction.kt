/*
 * Lists firmware update steps, each with a numeric raw value and a description string.
 */
package com.melrerex.svs.utils

enum class DFUForegroundServiceAction (val rawValue: Int, val description: String) {
    ENTER_DFU_MODE(0, "ENTER_DFU_MODE"),
    START_UPLOAD(1, "START_UPLOAD"),
    FINISH_UPLOAD(2, "FINISH_UPLOAD"),
    UPDATE_SUCCESSFUL(3, "UPDATE_SUCCESSFUL");

    companion object {
        /**
         * Finds the step by exact description match and returns null for null or unknown text.
         */
        fun fromDescription (desc: String?): DFUForegroundServiceAction? {
            return entries.firstOrNull { it.description == desc}
        }
    }
}
