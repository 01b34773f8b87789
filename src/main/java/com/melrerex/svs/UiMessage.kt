/*
 * Separates plain UI messages from popups. fromOrdinal returns null otherwise.
 */
package com.melrerex.svs

internal enum class UiMessage{
    UI_MSG,
    POPUP_MSG;

    companion object {
        fun fromOrdinal(value: Int): UiMessage? {
            return entries.find { it.ordinal == value }
        }
    }
}
