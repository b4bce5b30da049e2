package com.melsazo.app.shared.preferences.player

/**
 * How video fits the frame.
 *
 * @property storageKey the value under which the mode is persisted.
 */
enum class PictureMode(val storageKey: String) {
    /**
     * Storage keys are persisted, so renaming one makes from() return null for already saved
     * values.
     */
    Fit(storageKey = "fit"),
    Zoom(storageKey = "zoom"),
    Fill(storageKey = "fill");

    companion object {
        /** Resolves a storage key, returning null for any unknown value. */
        fun from(key: String?): PictureMode? = entries.firstOrNull { it.storageKey == key }
    }
}
