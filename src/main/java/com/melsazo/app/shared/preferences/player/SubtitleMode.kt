/*
 * Pairs the two subtitle modes with stored keys.
 */
package com.melsazo.app.shared.preferences.player

/**
 * Portable subtitle modes.
 */
enum class SubtitleMode(val storageKey: String) {
    Auto("auto"),
    Off("off");

    companion object {
        /**
         * Unmatched or null keys return null.
         */
        fun from(key: String?): SubtitleMode? =
            entries.find { it.storageKey == key }
    }
}
