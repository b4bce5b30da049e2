/*
 * Pairs subtitle edge styles with their stored string keys.
 */
package com.melsazo.app.shared.preferences.player

/**
 * Portable subtitle edge/shadow variants.
 */
enum class SubtitleEdgeStyle(val storageKey: String) {
    None("none"),
    Outline("outline"),
    DropShadow("drop_shadow"),
    Raised("raised"),
    Depressed("depressed");

    companion object {
        /**
         * Null or unknown keys yield null; callers choose a fallback.
         */
        fun from(key: String?): SubtitleEdgeStyle? =
            entries.find { it.storageKey == key }
    }
}
