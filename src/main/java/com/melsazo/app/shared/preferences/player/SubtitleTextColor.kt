/*
 * Maps each subtitle text colour to the key it is stored under and its 24-bit RGB value.
 */
package com.melsazo.app.shared.preferences.player

enum class SubtitleTextColor(val storageKey: String, val rgb: Int) {
    White("white", 0xFFFFFF),
    Yellow("yellow", 0xFFFF00),
    Green("green", 0x00FF00),
    Cyan("cyan", 0x00FFFF),
    Blue("blue", 0x0000FF),
    Magenta("magenta", 0xFF00FF),
    Red("red", 0xFF0000);

    companion object {
        /**
         * Returns null for a null or unrecognised key.
         */
        fun from(key: String?): SubtitleTextColor? = entries.firstOrNull { it.storageKey == key }
    }
}
