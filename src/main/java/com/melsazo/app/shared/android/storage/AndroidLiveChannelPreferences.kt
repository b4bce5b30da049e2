/*
 * Keeps each connection's live-channel favorites and recently watched channels in one DataStore
 * preferences file, as a single string under one key that PreferenceCodec decodes and encodes.
 * Reads decode that string into a PreferenceState. Every change goes through mutate, which
 * decodes, applies a pure function to the state and writes the encoded result inside one
 * dataStore.edit call. The companion hands out one instance per process, so all callers share a
 * single DataStore for the file. Each returned LiveChannelPreferences is the normalized value that
 * was stored for that connection.
 */
package com.melsazo.app.shared.android.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import com.melsazo.app.shared.preferences.live.LiveChannelPreferences
import com.melsazo.app.shared.preferences.live.LiveChannelPreferencesRepository
import com.melsazo.app.shared.preferences.live.LivePlaybackStartedAt
import com.melsazo.app.shared.preferences.live.RecentLiveChannel
import com.melsazo.app.shared.preferences.live.normalized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class AndroidLiveChannelPreferences private constructor(
    private val dataStore: DataStore<Preferences>,
) : LiveChannelPreferencesRepository, ConnectionPreferencesCleanup {
    /**
     * A connection with no saved entry reads as normalized empty preferences. Nothing is written.
     */
    override suspend fun get(connectionId: ConnectionId): LiveChannelPreferences =
        (read().entries[connectionId] ?: LiveChannelPreferences()).normalized()

    override suspend fun toggleFavorite(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences =
        mutate { state ->
            val current = (state.entries[connectionId] ?: LiveChannelPreferences()).normalized()
            // The toggle flips membership. With favorites [a], toggling b gives [a, b], and
            // toggling a then gives [b].
            val updated =
                current.copy(
                    favorites =
                        if (current.favorites.contains(channelId)) {
                            current.favorites - channelId
                        } else {
                            current.favorites + channelId
                        },
                )
            // with replaces or adds this connection's entry. The map always holds connectionId
            // afterwards, so getValue on the next line cannot fail.
            val next = state.with(connectionId, updated.normalized())
            next to next.entries.getValue(connectionId)
        }

    /**
     * Moves the channel to the front of the recent list with the new start time. With recent [A,
     * B, C], recording B gives [B, A, C] before normalization.
     */
    override suspend fun recordRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
        startedAt: Long,
    ): LiveChannelPreferences =
        mutate { state ->
            val current = (state.entries[connectionId] ?: LiveChannelPreferences()).normalized()
            // The channel's earlier entry, or null when it is new. In that case the name, number
            // and logo stay null.
            val previous = current.recent.firstOrNull { it.channelId == channelId }
            // Keep the known channel details of an earlier entry for the same channel.
            val recent =
                buildList {
                    add(
                        RecentLiveChannel(
                            channelId = channelId,
                            LivePlaybackStartedAt(startedAt),
                            channelName = previous?.channelName,
                            channelNumber = previous?.channelNumber,
                            logoUrl = previous?.logoUrl,
                        ),
                    )
                    // The channel's older entry is dropped here, so it appears only once, at the
                    // head.
                    addAll(current.recent.filterNot { it.channelId == channelId })
                }
            val next = state.with(connectionId, current.copy(recent = recent).normalized())
            next to next.entries.getValue(connectionId)
        }

    /**
     * Stores the caller's full channel record at the front, replacing any entry with the same
     * channelId.
     */
    override suspend fun recordRecentlyWatched(
        connectionId: ConnectionId,
        channel: RecentLiveChannel,
    ): LiveChannelPreferences =
        mutate { state ->
            val current = (state.entries[connectionId] ?: LiveChannelPreferences()).normalized()
            val recent =
                buildList {
                    // Normalizes the one new entry on its own by wrapping it in a preferences
                    // value. single() throws if normalization leaves no entry.
                    add(LiveChannelPreferences(recent = listOf(channel)).normalized().recent.single())
                    addAll(current.recent.filterNot { it.channelId == channel.channelId })
                }
            val next = state.with(connectionId, current.copy(recent = recent).normalized())
            next to next.entries.getValue(connectionId)
        }

    override suspend fun removeRecentlyWatched(
        connectionId: ConnectionId,
        channelId: LiveChannelId,
    ): LiveChannelPreferences =
        mutate { state ->
            val current = (state.entries[connectionId] ?: LiveChannelPreferences()).normalized()
            // Removing an id that is not in the list still rewrites the payload with the same
            // entries.
            val next =
                state.with(
                    id = connectionId,
                    value = current.copy(recent = current.recent.filterNot { it.channelId == channelId }).normalized(),
                )
            next to next.entries.getValue(connectionId)
        }

    /**
     * Keeps only favorites and recents whose ids are in availableChannelIds. An empty set clears
     * both lists for this connection.
     */
    override suspend fun removeUnavailable(
        connectionId: ConnectionId,
        availableChannelIds: Set<LiveChannelId>,
    ): LiveChannelPreferences =
        mutate { state ->
            val current = (state.entries[connectionId] ?: LiveChannelPreferences()).normalized()
            val next =
                state.with(
                    id = connectionId,
                    value =
                        current.copy(
                            favorites = current.favorites.filter { it in availableChannelIds },
                            recent = current.recent.filter { it.channelId in availableChannelIds },
                        ).normalized(),
                )
            next to next.entries.getValue(connectionId)
        }

    /**
     * Drops the whole entry. An unknown connectionId leaves the map unchanged, but the payload is
     * still re-encoded and written.
     */
    override suspend fun clearConnection(connectionId: ConnectionId) {
        mutate { state -> state.copy(entries = state.entries - connectionId) to Unit }
    }

    /**
     * Returns the raw stored payload, or an empty string when the key has never been written.
     */
    internal suspend fun jsonForTesting(): String = dataStore.data.first()[payloadKey].orEmpty()

    /**
     * Writes a raw payload without encoding, so tests can feed arbitrary stored text to the
     * decoder.
     */
    internal suspend fun replaceJsonForTesting(value: String) {
        dataStore.edit { it[payloadKey] = value }
    }

    /**
     * The payload may be absent, so decode receives a nullable string.
     */
    private suspend fun read(): PreferenceState =
        try {
            dataStore.data.first()[payloadKey].let(PreferenceCodec::decode)
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not
            // recorded as a read error.
            throw error
        } catch (error: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreLiveReadError,
                failure = AndroidStartupDiagnostics.failure(error),
            )
            // The failure is recorded for diagnostics and then still propagates to the caller. No
            // fallback state is returned.
            throw error
        }

    /**
     * Runs a read-modify-write inside one edit transaction. This keeps concurrent mutations from
     * overwriting each other's changes.
     */
    private suspend fun <T> mutate(operation: (PreferenceState) -> Pair<PreferenceState, T>): T {
        // The edit block cannot return a value, so the operation's result is carried out through
        // this variable.
        var result: T? = null
        dataStore.edit { preferences ->
            val current = preferences[payloadKey].let(PreferenceCodec::decode)
            val (next, value) = operation(current)
            result = value
            preferences[payloadKey] = PreferenceCodec.encode(next)
        }
        // T may itself be nullable, for example Unit here or a nullable type elsewhere, so an
        // unchecked cast is used instead of !!.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    companion object {
        /**
         * Every connection's data lives under this one key as a single encoded string.
         */
        private val payloadKey = stringPreferencesKey("live_channel_preferences_v1")

        /**
         * Volatile so the lock-free first read in create sees an instance published by another
         * thread.
         */
        @Volatile
        private var processInstance: AndroidLiveChannelPreferences? = null

        // One shared instance per process, created under a lock on first use.
        fun create(context: Context): AndroidLiveChannelPreferences =
            processInstance?.also { AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreLiveReused) }
                ?: synchronized(this) {
                    // The second check inside the lock keeps two racing threads from each building
                    // a DataStore for the same file.
                    processInstance?.also {
                        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreLiveReused)
                    } ?: run {
                        // Uses the application context so the cached instance does not hold on to
                        // an Activity.
                        val applicationContext = context.applicationContext
                        AndroidLiveChannelPreferences(
                            dataStore =
                                applicationContext.store("melsazo_live_channel_preferences_v1"),
                        ).also { instance ->
                            processInstance = instance
                            AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreLiveCreate)
                        }
                    }
                }

        /**
         * Builds a new, uncached instance on a file named by id, so separate tests do not share
         * stored data.
         */
        internal fun createForTesting(
            context: Context,
            id: String,
        ): AndroidLiveChannelPreferences =
            AndroidLiveChannelPreferences(
                context.applicationContext.store("melsazo_live_channel_preferences_test_$id"),
            )

        /**
         * A corrupted file is replaced with empty preferences, so it then decodes as no saved
         * state. The store's own scope runs on the IO dispatcher under a SupervisorJob.
         */
        private fun Context.store(name: String): DataStore<Preferences> =
            PreferenceDataStoreFactory.create(
                corruptionHandler =
                    ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                produceFile = { preferencesDataStoreFile(name) },
            )
    }

    /**
     * An immutable map from connection to its preferences. Changes produce new copies.
     */
    data class PreferenceState(
        val entries: Map<ConnectionId, LiveChannelPreferences> = emptyMap(),
    ) {
        fun with(
            id: ConnectionId,
            value: LiveChannelPreferences,
        ): PreferenceState = copy(entries = entries + (id to value))
    }
}
