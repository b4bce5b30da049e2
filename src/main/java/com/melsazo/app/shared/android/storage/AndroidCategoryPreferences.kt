/*
 * Lazily builds one process-wide CategoryPreferencesRepository on a Preferences DataStore file,
 * and later calls return that same repository.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository

object AndroidCategoryPreferences {
    private var instance: CategoryPreferencesRepository? = null

    /**
     * Synchronized so that concurrent first calls cannot open two DataStores on one file, which
     * DataStore rejects. Once an instance exists, the `context` argument is ignored.
     */
    @Synchronized
    fun create(context: Context): CategoryPreferencesRepository =
        instance ?: run {
            val applicationContext = context.applicationContext
            val dataStore = PreferenceDataStoreFactory.create(
                produceFile = {
                    applicationContext.preferencesDataStoreFile(
                        "melsazo_category_preferences_v1",
                    )
                },
            )
            CategoryPreferencesRepository(
                AndroidCategoryPreferencesStore(dataStore),
            ).also { repository -> instance = repository }
        }
}
