/*
 * Stores movie and series episode playback progress, movie and series favorites, watched marks and
 * per-series episode indexes in one Preferences DataStore, with each kind kept as a single encoded
 * string under its own key. Reads take the latest snapshot and decode one payload. Writes run
 * inside dataStore.edit: they decode the current payload, apply a change and re-encode it, so each
 * read-modify-write is one DataStore transaction. Operations that span kinds, such as marking
 * episodes watched or clearing a connection, edit several payloads in that same transaction.
 * Instances come from create, which keeps one per process, and favorite writes and read failures
 * are reported through AndroidStartupDiagnostics.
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
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndex
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndexKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserState
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.series.SeriesUserStateKey
import com.melsazo.app.shared.preferences.series.SeriesUserStateRepository
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressRepository
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Keeps a movie's row only while it is a favorite or explicitly watched, and drops it otherwise,
 * so clearing both flags deletes the entry instead of storing an all-false state. For example,
 * unfavoriting a movie that was never marked watched removes its key from the map.
 */
internal fun Map<VodMovieUserStateKey, VodMovieUserState>.withMovieState(
    value: VodMovieUserState,
): Map<VodMovieUserStateKey, VodMovieUserState> =
    if (value.favorite || value.explicitlyWatched) this + (value.key to value) else this - value.key

/**
 * Returns null when the key is absent or JSON null, or when the text is blank after trimming.
 * Otherwise it returns the trimmed text cut to maxLength characters, so "  abcdef  " with
 * maxLength 3 gives "abc".
 */
internal fun JSONObject.optionalText(
    key: String,
    maxLength: Int,
): String? = takeUnless { it.isNull(key) }?.optString(key)?.trim()?.ifEmpty { null }?.take(maxLength)

/**
 * DataStore Preferences-backed resume/completion state for VOD movies and
 * series episodes, together with movie, series and episode user state and
 * episode indexes.
 */
class AndroidVodPlaybackProgressRepository private constructor(
    private val dataStore: DataStore<Preferences>,
) : VodPlaybackProgressRepository,
    SeriesEpisodePlaybackProgressRepository,
    VodMovieUserStateRepository,
    SeriesUserStateRepository,
    ConnectionPreferencesCleanup {

    // Decodes the whole movie progress payload from the latest snapshot and looks up one key; read
    // reports and rethrows any failure.
    override suspend fun get(key: VodPlaybackProgressKey): VodPlaybackProgress? = read()[key]

    // Writes the progress unless the stored entry for the same key has a strictly newer
    // updatedAtMillis, in which case the stored entry is kept and returned. Equal timestamps let
    // the incoming value win.
    override suspend fun upsert(progress: VodPlaybackProgress): VodPlaybackProgress {
        // When the policy rejects the input by returning null, any stored entry for the key is
        // removed and the caller gets its original, unnormalized argument back.
        val normalized = VodPlaybackProgressPolicy.normalize(progress)
        if (normalized == null) {
            clear(progress.key)
            return progress
        }
        // Carries the value chosen inside the edit lambda out to the caller, and is reassigned
        // only when the stored entry wins. Example: with stored updatedAtMillis 2000 and incoming
        // 1500, the stored entry is returned and the map is left as it was.
        var persisted = normalized
        mutate { current ->
            val existing = current[normalized.key]
            if (existing != null && existing.updatedAtMillis > normalized.updatedAtMillis) {
                persisted = existing
                current
            } else {
                current + (normalized.key to normalized)
            }
        }
        return persisted
    }

    // Removes one entry in a single edit; a missing key leaves the map unchanged.
    override suspend fun clear(key: VodPlaybackProgressKey) {
        mutate { current -> current - key }
    }

    // Marks a movie finished regardless of timestamps, unlike upsert. A null durationMs falls back
    // to the stored position and duration, or 0 when nothing is stored; for example, stored
    // position 1200 with durationMs null gives positionMs 1200. Title and poster are kept from the
    // stored entry, and a negative updatedAtMillis becomes 0.
    override suspend fun markCompleted(
        key: VodPlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): VodPlaybackProgress {
        var completed = VodPlaybackProgress(
            key = key,
            positionMs = durationMs ?: 0,
            durationMs = durationMs,
            updatedAtMillis = updatedAtMillis,
            completed = true,
        )
        // The value built here from the stored entry replaces the initial one and is what the
        // method returns.
        mutate { current ->
            val existing = current[key]
            completed = VodPlaybackProgress(
                key = key,
                positionMs = durationMs ?: existing?.positionMs ?: 0,
                durationMs = durationMs ?: existing?.durationMs,
                updatedAtMillis = updatedAtMillis.coerceAtLeast(0),
                completed = true,
                title = existing?.title,
                posterUrl = existing?.posterUrl,
            )
            current + (key to completed)
        }
        return completed
    }

    // A null connectionId returns entries for every connection. Results come newest first by
    // updatedAtMillis, and because the sort is stable, equal timestamps keep the decoded map's
    // order.
    override suspend fun list(connectionId: ConnectionId?): List<VodPlaybackProgress> = read().values
        .asSequence()
        .filter { connectionId == null || it.key.connectionId == connectionId }
        .sortedWith(compareByDescending<VodPlaybackProgress> { it.updatedAtMillis })
        .toList()

    override suspend fun getMovieState(key: VodMovieUserStateKey): VodMovieUserState? =
        readMovieStates()[key]

    // Orders rows by favoriteUpdatedAtMillis, newest first, and counts a null time as 0 so rows
    // that are only watched come last. Ties are broken by movie id text, ascending.
    override suspend fun listMovieStates(connectionId: ConnectionId): List<VodMovieUserState> =
        readMovieStates().values.asSequence()
            .filter { it.key.connectionId == connectionId }
            .sortedWith(
                compareByDescending<VodMovieUserState> { it.favoriteUpdatedAtMillis ?: 0L }
                    .thenBy { it.key.movieId.value },
            )
            .toList()

    // Sets or clears the favorite flag and keeps the rest of the stored state. Unfavoriting drops
    // the favorite time, and withMovieState then deletes the row unless the movie is explicitly
    // watched.
    override suspend fun setFavorite(
        key: VodMovieUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): VodMovieUserState {
        var stored = VodMovieUserState(
            key = key,
            favorite = favorite,
            favoriteUpdatedAtMillis = if (favorite) updatedAtMillis.coerceAtLeast(0L) else null,
        )
        // A start event is recorded, then either an error or a success event, around the single
        // DataStore edit.
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreFavoritesWriteStart)
        try {
            // Starts from the stored row, or a default state for the key, so explicitlyWatched
            // survives the favorite change.
            mutateMovieStates { current ->
                val existing = current[key] ?: VodMovieUserState(key)
                stored = existing.copy(
                    favorite = favorite,
                    favoriteUpdatedAtMillis = if (favorite) updatedAtMillis.coerceAtLeast(0L) else null,
                )
                current.withMovieState(stored)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesWriteError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreFavoritesWriteSuccess)
        return stored
    }

    // Edits the movie payload directly rather than through mutateMovieStates, so no diagnostics
    // events are recorded. The stored row is a fresh watched state that carries over only favorite
    // and favoriteUpdatedAtMillis from any existing row.
    override suspend fun markWatched(key: VodMovieUserStateKey): VodMovieUserState {
        // Holds the result across the edit lambda; it starts as a plain watched state for a movie
        // with no stored row.
        val output = Ref.ObjectRef<VodMovieUserState>()
        output.element = VodMovieUserState(key = key, explicitlyWatched = true)
        dataStore.edit { preferences ->
            val current = MovieStateCodec.decode(preferences[movieStatePayloadKey])
            val existing = current[key] ?: VodMovieUserState(key)
            val stored = output.element.copy(favorite = existing.favorite, favoriteUpdatedAtMillis = existing.favoriteUpdatedAtMillis)
            output.element = stored
            preferences[movieStatePayloadKey] = MovieStateCodec.encode(current.withMovieState(stored))
        }
        return output.element
    }

    // When no row exists, the edit returns early without writing and the caller gets a default
    // state for the key. Otherwise explicitlyWatched is cleared, and the row is deleted unless the
    // movie is still a favorite.
    override suspend fun markUnwatched(key: VodMovieUserStateKey): VodMovieUserState {
        val output = Ref.ObjectRef<VodMovieUserState>()
        output.element = VodMovieUserState(key = key)
        dataStore.edit { preferences ->
            val current = MovieStateCodec.decode(preferences[movieStatePayloadKey])
            val existing = current[key]
            if (existing == null) return@edit
            val stored = existing.copy(explicitlyWatched = false)
            output.element = stored
            preferences[movieStatePayloadKey] = MovieStateCodec.encode(current.withMovieState(stored))
        }
        return output.element
    }

    // Episode progress reads go through readEpisodes, which reports failures under the progress
    // read-error event.
    override suspend fun getEpisode(key: SeriesEpisodePlaybackProgressKey): SeriesEpisodePlaybackProgress? =
        readEpisodes()[key]

    // Follows the same rules as upsert for movies: normalization may reject the input and clear
    // the key, and a stored entry with a strictly newer updatedAtMillis wins over the incoming
    // value.
    override suspend fun upsertEpisode(progress: SeriesEpisodePlaybackProgress): SeriesEpisodePlaybackProgress {
        val normalized = SeriesEpisodePlaybackProgressPolicy.normalize(progress)
        if (normalized == null) {
            clearEpisode(progress.key)
            return progress
        }
        var persisted = normalized
        mutateEpisodes { current ->
            val existing = current[normalized.key]
            if (existing != null && existing.updatedAtMillis > normalized.updatedAtMillis) {
                persisted = existing
                current
            } else {
                current + (normalized.key to normalized)
            }
        }
        return persisted
    }

    override suspend fun clearEpisode(key: SeriesEpisodePlaybackProgressKey) {
        mutateEpisodes { current -> current - key }
    }

    // Mirrors markCompleted. A null durationMs falls back to the stored position and duration, or
    // 0, and updatedAtMillis is clamped at 0. Series id, titles, season and episode numbers and
    // poster are carried over from the stored entry.
    override suspend fun markEpisodeCompleted(
        key: SeriesEpisodePlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): SeriesEpisodePlaybackProgress {
        var completed = SeriesEpisodePlaybackProgress(
            key = key,
            positionMs = durationMs ?: 0,
            durationMs = durationMs,
            updatedAtMillis = updatedAtMillis,
            completed = true,
        )
        mutateEpisodes { current ->
            val existing = current[key]
            completed = SeriesEpisodePlaybackProgress(
                key = key,
                positionMs = durationMs ?: existing?.positionMs ?: 0,
                durationMs = durationMs ?: existing?.durationMs,
                updatedAtMillis = updatedAtMillis.coerceAtLeast(0),
                completed = true,
                seriesId = existing?.seriesId,
                seriesTitle = existing?.seriesTitle,
                episodeTitle = existing?.episodeTitle,
                seasonNumber = existing?.seasonNumber,
                episodeNumber = existing?.episodeNumber,
                posterUrl = existing?.posterUrl,
            )
            current + (key to completed)
        }
        return completed
    }

    // Returns only the given connection's entries, newest first by updatedAtMillis.
    override suspend fun listEpisodesForConnection(connectionId: ConnectionId): List<SeriesEpisodePlaybackProgress> =
        readEpisodes().values.asSequence()
            .filter { it.key.connectionId == connectionId }
            .sortedWith(compareByDescending<SeriesEpisodePlaybackProgress> { it.updatedAtMillis })
            .toList()

    // Series state reads report failures under the favorites read-error event, not the progress
    // one.
    override suspend fun getSeriesState(key: SeriesUserStateKey): SeriesUserState? = readSeriesStates()[key]

    // Uses the same ordering as listMovieStates: favorite time newest first with null counted as
    // 0, then series id text ascending.
    override suspend fun listSeriesStates(connectionId: ConnectionId): List<SeriesUserState> =
        readSeriesStates().values.asSequence()
            .filter { it.key.connectionId == connectionId }
            .sortedWith(
                compareByDescending<SeriesUserState> { it.favoriteUpdatedAtMillis ?: 0L }
                    .thenBy { it.key.seriesId.value },
            )
            .toList()

    // Unlike setFavorite, the row's survival depends only on the favorite flag. Unfavoriting
    // removes the series state row entirely, and the returned value then has favorite false and a
    // null favorite time.
    override suspend fun setSeriesFavorite(
        key: SeriesUserStateKey,
        favorite: Boolean,
        updatedAtMillis: Long,
    ): SeriesUserState {
        // Starts as a default state and is replaced inside the edit. If the edit throws, the
        // exception propagates and this value is never returned.
        var stored = SeriesUserState(key)
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreFavoritesWriteStart)
        try {
            dataStore.edit { preferences ->
                val current = decodeSeriesStates(preferences)
                val existing = current[key] ?: SeriesUserState(key)
                stored = existing.copy(
                    favorite = favorite,
                    favoriteUpdatedAtMillis = if (favorite) updatedAtMillis.coerceAtLeast(0L) else null,
                )
                // Unfavoriting removes the whole row.
                preferences[seriesStatePayloadKey] = SeriesStateCodec.encode(
                    if (stored.favorite) current + (key to stored) else current - key,
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesWriteError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreFavoritesWriteSuccess)
        return stored
    }

    override suspend fun getEpisodeUserState(key: SeriesEpisodeUserStateKey): SeriesEpisodeUserState? =
        readEpisodeUserStates()[key]

    // Returned in decoded payload order, without sorting.
    override suspend fun listEpisodeUserStates(connectionId: ConnectionId): List<SeriesEpisodeUserState> =
        readEpisodeUserStates().values.filter { it.key.connectionId == connectionId }

    // Replaces any stored index for the same connection and series as a whole; entries are not
    // merged.
    override suspend fun saveEpisodeIndex(index: SeriesEpisodeIndex) {
        dataStore.edit { preferences ->
            val current = decodeEpisodeIndexes(preferences)
            preferences[episodeIndexPayloadKey] = EpisodeIndexCodec.encode(current + (index.key to index))
        }
    }

    // Returned in decoded payload order, without sorting.
    override suspend fun listEpisodeIndexes(connectionId: ConnectionId): List<SeriesEpisodeIndex> =
        readEpisodeIndexes().values.filter { it.key.connectionId == connectionId }

    // Stores the watched state and deletes the episode's resume progress in the same edit, so both
    // changes commit or neither does. The progress key is built from the same connection and
    // episode ids.
    override suspend fun markEpisodeWatched(
        key: SeriesEpisodeUserStateKey,
        seriesId: SeriesId,
    ): SeriesEpisodeUserState {
        val watched = SeriesEpisodeUserState(key, seriesId)
        dataStore.edit { preferences ->
            val current = decodeEpisodeUserStates(preferences)
            preferences[episodeUserStatePayloadKey] = EpisodeUserStateCodec.encode(current + (key to watched))
            val progress = decodeEpisodeProgress(preferences)
            preferences[episodePayloadKey] =
                EpisodeProgressCodec.encode(progress - SeriesEpisodePlaybackProgressKey(key.connectionId, key.episodeId))
        }
        return watched
    }

    // Removes the watched state and the resume progress for the episode in one edit; a missing row
    // leaves that payload unchanged.
    override suspend fun markEpisodeUnwatched(key: SeriesEpisodeUserStateKey) {
        dataStore.edit { preferences ->
            preferences[episodeUserStatePayloadKey] = EpisodeUserStateCodec.encode(decodeEpisodeUserStates(preferences) - key)
            val progress = decodeEpisodeProgress(preferences)
            preferences[episodePayloadKey] =
                EpisodeProgressCodec.encode(progress - SeriesEpisodePlaybackProgressKey(key.connectionId, key.episodeId))
        }
    }

    override suspend fun setSeriesEpisodesWatched(
        connectionId: ConnectionId,
        seriesId: SeriesId,
        episodeIds: Set<SeriesEpisodeId>,
        watched: Boolean,
    ) {
        // An empty id set returns before touching the store.
        if (episodeIds.isEmpty()) return
        // Both key sets are built once outside the edit, so the transaction only decodes, adds or
        // subtracts, and re-encodes.
        val keys = episodeIds.mapTo(HashSet(episodeIds.size)) {
            SeriesEpisodeUserStateKey(connectionId, it)
        }
        val progressKeys = episodeIds.mapTo(HashSet(episodeIds.size)) {
            SeriesEpisodePlaybackProgressKey(connectionId, it)
        }
        dataStore.edit { preferences ->
            val current = decodeEpisodeUserStates(preferences)
            preferences[episodeUserStatePayloadKey] = EpisodeUserStateCodec.encode(
                if (watched) {
                    current + keys.associateWith { SeriesEpisodeUserState(it, seriesId) }
                } else {
                    current - keys
                },
            )
            // Resume progress for every listed episode is removed in both directions, so no stored
            // position remains for those episodes afterwards.
            val progress = decodeEpisodeProgress(preferences)
            preferences[episodePayloadKey] = EpisodeProgressCodec.encode(progress - progressKeys)
        }
    }

    // Decodes all six payloads and rewrites each one without the connection's entries inside one
    // edit, so the cleanup commits as a whole. An exception from any decoder aborts the edit and
    // leaves every payload unchanged.
    override suspend fun clearConnection(connectionId: ConnectionId) {
        dataStore.edit { preferences ->
            val progress = ProgressCodec.decode(preferences[payloadKey])
            val episodes = EpisodeProgressCodec.decode(preferences[episodePayloadKey])
            val movieStates = MovieStateCodec.decode(preferences[movieStatePayloadKey])
            val seriesStates = decodeSeriesStates(preferences)
            val episodeUserStates = decodeEpisodeUserStates(preferences)
            val episodeIndexes = decodeEpisodeIndexes(preferences)
            preferences[payloadKey] =
                ProgressCodec.encode(progress.filterNot { it.key.connectionId == connectionId })
            preferences[episodePayloadKey] =
                EpisodeProgressCodec.encode(episodes.filterNot { it.key.connectionId == connectionId })
            preferences[movieStatePayloadKey] =
                MovieStateCodec.encode(movieStates.filterNot { it.key.connectionId == connectionId })
            preferences[seriesStatePayloadKey] =
                SeriesStateCodec.encode(seriesStates.filterNot { it.key.connectionId == connectionId })
            preferences[episodeUserStatePayloadKey] =
                EpisodeUserStateCodec.encode(episodeUserStates.filterNot { it.key.connectionId == connectionId })
            preferences[episodeIndexPayloadKey] =
                EpisodeIndexCodec.encode(episodeIndexes.filterNot { it.key.connectionId == connectionId })
        }
    }

    // These getters return the raw stored payload string, or an empty string when the key is
    // absent, so tests can inspect the encoded form.
    internal suspend fun jsonForTesting(): String = dataStore.data.first()[payloadKey].orEmpty()

    // Writes a raw string under the movie progress key without encoding it, so tests can store any
    // payload that later reads must decode.
    internal suspend fun replaceJsonForTesting(value: String) {
        dataStore.edit { it[payloadKey] = value }
    }

    internal suspend fun episodeJsonForTesting(): String = dataStore.data.first()[episodePayloadKey].orEmpty()

    internal suspend fun replaceEpisodeJsonForTesting(value: String) {
        dataStore.edit { it[episodePayloadKey] = value }
    }

    internal suspend fun movieStateJsonForTesting(): String = dataStore.data.first()[movieStatePayloadKey].orEmpty()

    internal suspend fun replaceMovieStateJsonForTesting(value: String) {
        dataStore.edit { it[movieStatePayloadKey] = value }
    }

    internal suspend fun seriesStateJsonForTesting(): String = dataStore.data.first()[seriesStatePayloadKey].orEmpty()

    internal suspend fun episodeUserStateJsonForTesting(): String = dataStore.data.first()[episodeUserStatePayloadKey].orEmpty()

    internal suspend fun episodeIndexJsonForTesting(): String = dataStore.data.first()[episodeIndexPayloadKey].orEmpty()

    // Reads the latest snapshot, then decodes the movie progress payload. A failure in either step
    // records StoreProgressReadError and is rethrown, while cancellation is rethrown without a
    // record. The other read helpers below follow the same pattern for their own payload.
    private suspend fun read(): Map<VodPlaybackProgressKey, VodPlaybackProgress> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreProgressReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            ProgressCodec.decode(preferences[payloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreProgressReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    private suspend fun readEpisodes(): Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreProgressReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            EpisodeProgressCodec.decode(preferences[episodePayloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreProgressReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    // Movie state, series state, episode user state and episode index reads report under
    // StoreFavoritesReadError instead of the progress event.
    private suspend fun readMovieStates(): Map<VodMovieUserStateKey, VodMovieUserState> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            MovieStateCodec.decode(preferences[movieStatePayloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    private suspend fun readSeriesStates(): Map<SeriesUserStateKey, SeriesUserState> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            SeriesStateCodec.decode(preferences[seriesStatePayloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    private suspend fun readEpisodeUserStates(): Map<SeriesEpisodeUserStateKey, SeriesEpisodeUserState> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            EpisodeUserStateCodec.decode(preferences[episodeUserStatePayloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    private suspend fun readEpisodeIndexes(): Map<SeriesEpisodeIndexKey, SeriesEpisodeIndex> {
        val preferences = try {
            dataStore.data.first()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
        return try {
            EpisodeIndexCodec.decode(preferences[episodeIndexPayloadKey])
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            AndroidStartupDiagnostics.record(
                AndroidStartupDiagnostics.Event.StoreFavoritesReadError,
                failure = AndroidStartupDiagnostics.failure(cause),
            )
            throw cause
        }
    }

    // Decode helpers for use inside an edit, where the current preferences are already in hand;
    // they record no diagnostics.
    private fun decodeEpisodeProgress(preferences: Preferences) =
        EpisodeProgressCodec.decode(preferences[episodePayloadKey])

    private fun decodeSeriesStates(preferences: Preferences) =
        SeriesStateCodec.decode(preferences[seriesStatePayloadKey])

    private fun decodeEpisodeUserStates(preferences: Preferences) =
        EpisodeUserStateCodec.decode(preferences[episodeUserStatePayloadKey])

    private fun decodeEpisodeIndexes(preferences: Preferences) =
        EpisodeIndexCodec.decode(preferences[episodeIndexPayloadKey])

    // Does a read-modify-write of the movie progress payload within one DataStore edit. change
    // receives the decoded map and must return the full map to keep, because its result replaces
    // the whole payload.
    private suspend fun mutate(
        change: (Map<VodPlaybackProgressKey, VodPlaybackProgress>) -> Map<VodPlaybackProgressKey, VodPlaybackProgress>,
    ) {
        dataStore.edit { preferences ->
            val current = ProgressCodec.decode(preferences[payloadKey])
            val updated = change(current)
            preferences[payloadKey] = ProgressCodec.encode(updated)
        }
    }

    // Does the same read-modify-write for the episode progress payload.
    private suspend fun mutateEpisodes(
        change: (
            Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>,
        ) -> Map<SeriesEpisodePlaybackProgressKey, SeriesEpisodePlaybackProgress>,
    ) {
        dataStore.edit { preferences ->
            preferences[episodePayloadKey] = EpisodeProgressCodec.encode(
                change(EpisodeProgressCodec.decode(preferences[episodePayloadKey])),
            )
        }
    }

    // Does the same read-modify-write for the movie user state payload.
    private suspend fun mutateMovieStates(
        change: (Map<VodMovieUserStateKey, VodMovieUserState>) -> Map<VodMovieUserStateKey, VodMovieUserState>,
    ) {
        dataStore.edit { preferences ->
            preferences[movieStatePayloadKey] = MovieStateCodec.encode(
                change(MovieStateCodec.decode(preferences[movieStatePayloadKey])),
            )
        }
    }

    companion object {
        /**
         * Each payload is one encoded string under its own key, so renaming a key leaves data
         * stored under the old name unread.
         */
        internal val payloadKey = stringPreferencesKey("vod_playback_progress_v1")
        internal val episodePayloadKey = stringPreferencesKey("series_episode_playback_progress_v1")
        internal val movieStatePayloadKey = stringPreferencesKey("vod_movie_user_state_v1")
        private val seriesStatePayloadKey = stringPreferencesKey("series_user_state_v1")
        private val episodeUserStatePayloadKey = stringPreferencesKey("series_episode_user_state_v1")
        private val episodeIndexPayloadKey = stringPreferencesKey("series_episode_index_v1")
        /**
         * Marked Volatile so the unlocked check in create sees an instance published by another
         * thread.
         */
        @Volatile
        private var processInstance: AndroidVodPlaybackProgressRepository? = null

        /**
         * Returns the process-wide instance and creates it at most once through double-checked
         * locking. The second check inside synchronized makes two racing callers share one
         * DataStore over the file, and the application context keeps the store from holding the
         * caller's context.
         */
        fun create(context: Context): AndroidVodPlaybackProgressRepository {
            processInstance?.let {
                AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreProgressReused)
                return it
            }
            return synchronized(this) {
                processInstance?.let {
                    AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreProgressReused)
                    return@synchronized it
                }
                AndroidVodPlaybackProgressRepository(
                    store(
                        context.applicationContext,
                        "melsazo_vod_playback_progress_v1",
                    ),
                ).also {
                    processInstance = it
                    AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.StoreProgressCreate)
                }
            }
        }

        /**
         * Builds a new instance that is not shared, over a file named with id, so tests using
         * different ids work on separate files.
         */
        internal fun createForTesting(
            context: Context,
            id: String,
        ): AndroidVodPlaybackProgressRepository =
            AndroidVodPlaybackProgressRepository(
                store(context.applicationContext, "melsazo_vod_playback_progress_test_$id"),
            )

        /**
         * A corrupted file is replaced by empty preferences instead of failing reads, so corrupt
         * data appears as no saved state. DataStore's work runs in its own SupervisorJob scope on
         * the IO dispatcher rather than in the caller's scope.
         */
        private fun store(
            context: Context,
            name: String,
        ): DataStore<Preferences> =
            PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            ) { context.preferencesDataStoreFile(name) }
    }
}
