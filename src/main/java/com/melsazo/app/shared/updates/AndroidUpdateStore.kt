/*
 * Persists update-check state in a Preferences DataStore: the last valid manifest with its check
 * time, and the last prompted version code with its prompt time. read rebuilds an UpdateCache from
 * these keys and turns out-of-range or unparsable values into null, while saveValid and saveLater
 * each write one pair in a single edit. Instances come only from get, which keeps one per process.
 */
package com.melsazo.app.shared.updates

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

class AndroidUpdateStore private constructor(
    private val dataStore: DataStore<Preferences>
) : UpdateStore {
    override suspend fun read(): UpdateCache {
        val p = dataStore.data.first()
        // A stored manifest that parseUpdateManifest rejects reads as null instead of failing
        // read.
        val manifest = p[manifestKey]?.let { raw ->
            try {
                parseUpdateManifest(raw)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // The check time counts only beside a usable manifest; a rejected manifest with a stored
        // time of 500 yields null for both.
        val checkedAt = p[checkedAtKey]?.takeIf { manifest != null && it >= 0 }
        return UpdateCache(manifest, checkedAt, p[promptedCodeKey]?.takeIf { it > 0 }, p[promptedAtKey]?.takeIf { it >= 0 })
    }

    override suspend fun saveValid(manifest: UpdateManifest, checkedAt: Long) {
        require(checkedAt >= 0)
        // Both keys change in one edit, so readers never see a manifest paired with another
        // check's time.
        dataStore.edit { prefs ->
            prefs[manifestKey] = encodeUpdateManifest(manifest)
            prefs[checkedAtKey] = checkedAt
        }
    }

    override suspend fun saveLater(versionCode: Int, promptedAt: Long) {
        require(versionCode > 0 && promptedAt >= 0)
        dataStore.edit { prefs ->
            prefs[promptedCodeKey] = versionCode
            prefs[promptedAtKey] = promptedAt
        }
    }

    companion object {
        private val manifestKey = stringPreferencesKey("manifest")
        private val checkedAtKey = longPreferencesKey("last_valid_check_at")
        private val promptedCodeKey = intPreferencesKey("last_prompted_version_code")
        private val promptedAtKey = longPreferencesKey("last_prompted_at")

        @Volatile private var processInstance: AndroidUpdateStore? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside synchronized keeps racing callers from opening a second DataStore on the same
         * file.
         */
        fun get(context: Context): AndroidUpdateStore = processInstance ?: synchronized(this) {
            processInstance ?: run {
                val applied = context.applicationContext
                AndroidUpdateStore(
                    PreferenceDataStoreFactory.create(
                        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                        produceFile = { applied.preferencesDataStoreFile("melsazo_tv_updates_v1") }
                    )
                ).also { processInstance = it }
            }
        }
    }
}
