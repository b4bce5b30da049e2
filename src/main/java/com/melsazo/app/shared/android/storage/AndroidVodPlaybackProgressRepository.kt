package com.melsazo.app.shared.android.storage

import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey

import org.json.JSONObject

/**
 * Keeps an entry only while it is favorite or explicitly watched; otherwise the key is dropped, so
 * cleared states are not stored.
 */
private fun Map<VodMovieUserStateKey, VodMovieUserState>.withMovieState(
    value: VodMovieUserState,
): Map<VodMovieUserStateKey, VodMovieUserState> =
    if (value.favorite || value.explicitlyWatched) this + (value.key to value) else this - value.key

/**
 * A JSON null, missing, or blank value gives null; otherwise the text is trimmed, then cut to
 * maxLength.
 */
private fun JSONObject.optionalText(
    key: String,
    maxLength: Int,
): String? = takeUnless { it.isNull(key) }?.optString(key)?.trim()?.ifEmpty { null }?.take(maxLength)
