/*
 * Keeps connection profiles split across two stores: non-secret metadata, the last-selected id and
 * last-used times sit in one encoded string under a single Preferences DataStore key, while secret
 * material sits in keystore-backed storage looked up by connection id. Reads decode that string
 * and pair each metadata entry with its loaded secret. Writes change the secret first, then edit
 * the metadata. If the metadata edit fails, the secret snapshot taken beforehand is restored.
 * Every metadata change goes through one read-modify-write edit, so transforms always see the
 * latest stored state.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionSecretMaterial
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.domain.connection.M3uConnectionProfile
import com.melsazo.app.shared.domain.connection.XtreamConnectionProfile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first

/**
 * Serves both the repository and the selection interfaces from the same metadata state, so
 * selection and profile changes stay consistent within one DataStore value.
 */
class AndroidConnectionPersistence private constructor(
    private val dataStore: DataStore<Preferences>,
    private val secureStorage: AndroidKeystoreConnectionStorage,
) : ConnectionRepository, LastUsedConnectionSelector {
    override suspend fun list(): List<ConnectionProfile> {
        // The metadata is decoded once, but each entry then needs its own secure-storage load, so
        // the cost grows with the number of profiles.
        val state = readState()
        // Profiles whose secret is missing or of the wrong kind are skipped.
        return state.profiles.mapNotNull { metadata ->
            when (metadata) {
                is MetadataProfile.M3u ->
                    (secureStorage.load(metadata.id, ConnectionType.M3u) as? ConnectionSecretMaterial.M3u)
                        ?.let { material -> metadata.toProfile(material) }
                is MetadataProfile.Xtream ->
                    (secureStorage.load(metadata.id, ConnectionType.Xtream) as? ConnectionSecretMaterial.Xtream)
                        ?.let { material -> metadata.toProfile(material) }
            }
        }
    }

    /**
     * Builds the full list, loading every secret, just to match one id. A profile whose metadata
     * exists but whose secret is missing is therefore reported as null.
     */
    override suspend fun findById(id: ConnectionId): ConnectionProfile? = list().firstOrNull { profile -> profile.id == id }

    override suspend fun save(profile: ConnectionProfile) {
        // Captured before the overwrite so the earlier secret can be handed back to restore if the
        // metadata edit below fails.
        val previousSecret = secureStorage.snapshot(profile.id)
        if (!secureStorage.saveInternal(profile.id, profile.toSecretMaterial())) {
            throw ConnectionPersistenceException()
        }
        // Roll the secret back when the metadata write fails.
        if (!mutateState { it.upsert(profile.toMetadata()) }) {
            secureStorage.restore(profile.id, previousSecret)
            throw ConnectionPersistenceException()
        }
    }

    override suspend fun delete(id: ConnectionId) {
        val previousSecret = secureStorage.snapshot(id)
        // The secret goes first. If removing the metadata entry then fails, the secret is put
        // back, so the surviving entry can still be paired and listed.
        if (!secureStorage.removeInternal(id)) {
            throw ConnectionPersistenceException()
        }
        if (!mutateState { it.remove(id) }) {
            secureStorage.restore(id, previousSecret)
            throw ConnectionPersistenceException()
        }
    }

    override suspend fun lastSelectedConnectionId(): ConnectionId? {
        val state = readState()
        val id = state.lastSelectedId ?: return null
        // The stored selection is cleared when its id has no metadata entry or when findById
        // cannot pair it with a secret. For example, metadata present but secret gone gives null.
        // The Boolean from mutateState is ignored, so null is returned even if clearing fails.
        if (state.profiles.none { metadata -> metadata.id == id } || findById(id) == null) {
            mutateState { it.copy(lastSelectedId = null) }
            return null
        }
        return id
    }

    override suspend fun select(id: ConnectionId?) {
        // An unknown non-null id leaves the state untouched, while null always clears the
        // selection. Edit failures are swallowed because the result is ignored.
        mutateState { state ->
            if (id != null && state.profiles.none { metadata -> metadata.id == id }) {
                state
            } else {
                state.copy(lastSelectedId = id)
            }
        }
    }

    override suspend fun markUsed(id: ConnectionId, usedAt: ConnectionTimestamp) {
        // Marking a known id as used also makes it the last selected one. An unknown id changes
        // nothing.
        mutateState { state ->
            if (state.profiles.none { metadata -> metadata.id == id }) {
                state
            } else {
                state.copy(
                    profiles = state.profiles.map { metadata ->
                        if (metadata.id == id) {
                            metadata.withLastUsedAt(usedAt)
                        } else {
                            metadata
                        }
                    },
                    lastSelectedId = id,
                )
            }
        }
    }

    /**
     * Returns the raw encoded metadata, or an empty string when the key was never written.
     */
    internal suspend fun metadataJsonForTesting(): String = dataStore.data.first()[metadataKey].orEmpty()

    internal suspend fun clearForTesting() {
        dataStore.edit { preferences -> preferences.clear() }
    }

    private suspend fun readState(): MetadataState {
        // Cancellation is rethrown untouched so coroutine cancellation still propagates. Other
        // failures are recorded for diagnostics and rethrown, so list and lastSelectedConnectionId
        // fail rather than return partial data.
        try {
            return MetadataCodec.decode(dataStore.data.first()[metadataKey])
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            AndroidStartupDiagnostics.record(
                event = AndroidStartupDiagnostics.Event.StoreConnectionsReadError,
                failure = AndroidStartupDiagnostics.failure(failure),
            )
            throw failure
        }
    }

    /**
     * Decoding happens inside the edit block, so the transform works on the state read within the
     * same edit. Any non-cancellation failure turns into false for the caller to handle instead of
     * throwing.
     */
    private suspend fun mutateState(transform: (MetadataState) -> MetadataState): Boolean = try {
        dataStore.edit { preferences ->
            val currentState = MetadataCodec.decode(preferences[metadataKey])
            preferences[metadataKey] = MetadataCodec.encode(transform(currentState))
        }
        true
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        false
    }

    companion object {
        /**
         * Renaming this key would leave metadata stored under the old name unread.
         */
        internal val metadataKey: Preferences.Key<String> = stringPreferencesKey("profiles_v2")

        fun create(context: Context): AndroidConnectionPersistence {
            // Uses the application context so the instance does not keep a shorter-lived context
            // alive.
            val appContext = context.applicationContext
            return AndroidConnectionPersistence(
                dataStore = appContext.connectionMetadataDataStore,
                secureStorage = AndroidKeystoreConnectionStorage.create(appContext),
            )
        }

        internal fun createForTesting(
            context: Context,
            testId: String,
        ): AndroidConnectionPersistence {
            val appContext = context.applicationContext
            // Each test id gets its own file name and an IO-backed scope, so separate test
            // instances do not share stored metadata.
            val dataStore = PreferenceDataStoreFactory.create(
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                produceFile = {
                    appContext.preferencesDataStoreFile(
                        "melsazo_connection_metadata_test_$testId",
                    )
                },
            )
            return AndroidConnectionPersistence(
                dataStore = dataStore,
                secureStorage = AndroidKeystoreConnectionStorage.createForTesting(appContext, testId),
            )
        }
    }
}

/** The one DataStore file holding the connection metadata. */
private val Context.connectionMetadataDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "melsazo_connection_metadata",
)

/** The part of a profile kept in the keystore-backed storage. */
private fun ConnectionProfile.toSecretMaterial(): ConnectionSecretMaterial = when (this) {
    is XtreamConnectionProfile -> ConnectionSecretMaterial.Xtream(credentials, epgUrl)
    is M3uConnectionProfile -> ConnectionSecretMaterial.M3u(playlistUrl, epgUrl)
}

/** The part of a profile kept in DataStore. */
private fun ConnectionProfile.toMetadata(): MetadataProfile = when (this) {
    is XtreamConnectionProfile -> MetadataProfile.Xtream(id, displayName, serverUrl, createdAt, lastUsedAt)
    is M3uConnectionProfile -> MetadataProfile.M3u(id, displayName, createdAt, lastUsedAt)
}
