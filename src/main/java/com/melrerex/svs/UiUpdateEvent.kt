/*
 * Events that change the update screen's state. fromOrdinal maps 0 to 4 back to an event and
 * anything else to null.
 */
package com.melrerex.svs

internal enum class UiUpdateEvent {
    UI_UPDATE_AVAILABLE,
    UI_UPDATE_UNAVAILABLE,
    UI_UPDATE_SUCCESSFUL,
    UI_UPDATE_BUTTON_ENABLE,
    UI_UPDATE_BUTTON_DISABLE;

    companion object {
        fun fromOrdinal(value: Int): UiUpdateEvent? {
            return entries.find { it.ordinal == value }
        }
    }
}
