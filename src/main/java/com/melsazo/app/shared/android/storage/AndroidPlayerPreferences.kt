/*
 * Hands out one process-wide player preferences repository backed by a Preferences DataStore file;
 * the first create call builds it, and every later call returns that same instance.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository

object AndroidPlayerPreferences {
    private var instance: PlayerPreferencesRepository? = null

    /**
     * Synchronized so only one DataStore is ever opened on this file, as for the category
     * preferences.
     */
    @Synchronized
    fun create(context: Context): PlayerPreferencesRepository =
        instance ?: run {
            // The file lambda captures the application context rather than the caller's, and later
            // calls ignore their context argument entirely.
            val applicationContext = context.applicationContext
            val dataStore = PreferenceDataStoreFactory.create(
                produceFile = {
                    applicationContext.preferencesDataStoreFile("melsazo_player_preferences_v1")
                },
            )
            PlayerPreferencesRepository(
                AndroidPlayerPreferencesStore(dataStore),
            ).also { repository -> instance = repository }
        }
}
