/*
 * Maps short style names to Roboto Condensed asset paths. fromShortName falls back to Light for
 * any name that matches no entry, so it never returns null.
 */
package com.melrerex.svs.views.dorrelin

enum class FontType(val short: String, val font: String) {
    Light("light", "fonts/RobotoCondensed-Light.ttf"),
    Bold("bold", "fonts/RobotoCondensed-Bold.ttf"),
    BoldItalic("bold-italic", "fonts/RobotoCondensed-BoldItalic.ttf"),
    LightItalic("light-italic", "fonts/RobotoCondensed-LightItalic.ttf"),
    Regular("regular", "fonts/RobotoCondensed-Regular.ttf");

    companion object {
        fun fromShortName(type: String) = entries.find { it.short == type } ?: Light
    }
}
