package com.melsazo.app.shared.preferences.series

/**
 * Defaults describe a series that is not a favorite and has no favorite timestamp.
 */
data class SeriesUserState(
    val key: SeriesUserStateKey,
    val favorite: Boolean = false,
    val favoriteUpdatedAtMillis: Long? = null,
) {
    // The key is kept out of string output.
    override fun toString(): String = "SeriesUserState(key=[redacted], favorite=$favorite)"
}
