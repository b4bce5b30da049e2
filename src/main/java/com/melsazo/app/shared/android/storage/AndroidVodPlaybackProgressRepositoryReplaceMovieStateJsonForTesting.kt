/*
 * Writes a raw movie user state payload into preferences that are already being edited, bypassing
 * the codec.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.replaceMovieStateJsonForTesting(value: String) {
    this[AndroidVodPlaybackProgressRepository.movieStatePayloadKey] = value
}
