package com.melsazo.app.shared.preferences.player

/**
 * Portable subtitle background color keys with their RGB values.
 */
enum class SubtitleBackgroundColor(val storageKey: String, val rgb: Int) {
    Black("black", 0x000000),
    White("white", 0xFFFFFF),
    Gray("gray", 0x808080),
    Blue("blue", 0x0080);

    companion object {
        /**
         * An unknown or null key returns null, leaving the fallback choice to the caller.
         */
        fun from(key: String?): SubtitleBackgroundColor? =
            entries.find { it.storageKey == key }
    }
}
