/*
 * Writes a raw episode progress payload into preferences that are already being edited, without
 * encoding it.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.replaceEpisodeJsonForTesting(value: String) {
    this[AndroidVodPlaybackProgressRepository.episodePayloadKey] = value
}
