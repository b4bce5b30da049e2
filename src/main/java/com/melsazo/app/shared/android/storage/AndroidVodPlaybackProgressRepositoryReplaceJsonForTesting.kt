/*
 * Writes a raw movie progress payload into preferences that are already being edited, bypassing
 * the codec.
 */
package com.melsazo.app.shared.android.storage

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.replaceJsonForTesting(value: String) {
    this[AndroidVodPlaybackProgressRepository.payloadKey] = value
}
