/*
 * Serializes with Gson, returning an empty string instead of throwing.
 */
package app.audio3

import com.google.gson.Gson

fun Gson.toJsonOrEmpty(obj: Any?) =
    try {
        toJson(obj)
    } catch (e: Exception) {
        ""
    }
