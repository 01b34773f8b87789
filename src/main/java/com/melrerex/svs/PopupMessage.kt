/*
 * Lists the popups the update screen can show. fromOrdinal maps an ordinal back to one.
 */
package com.melrerex.svs

internal enum class PopupMessage {
    POPUP_READY_UPDATE,
    POPUP_PREPARE_UPDATE,
    POPUP_UPDATING,
    POPUP_UPDATE_INTERRUPT,
    POPUP_RESUME_UPDATE,
    POPUP_UPDATE_FINISH,
    POPUP_UPDATE_ERROR_MSG,
    POPUP_GET_CLOSER,
    POPUP_DISMISS;

    companion object {
        /**
         * Returns null outside 0 to 8, for example for 9.
         */
        fun fromOrdinal(value: Int): PopupMessage? {
            return entries.find { it.ordinal == value }
        }
    }
}
