/*
 * Builds the home screen state for the connection the user last selected, combining three local
 * stores: movie progress, episode progress and live channel history. `load` first resolves the
 * active connection, and a failure there fails the whole screen. The later reads are optional:
 * each one that throws leaves its list empty and sets the partial-failure flag instead.
 * `movieItem` and `episodeItem` filter and map stored progress records into continue-watching
 * entries, and `localOrEmpty` wraps list reads into a `LocalResult`.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.domain.connection.LastUsedConnectionSelector
import com.melsazo.app.shared.preferences.persistedDisplayImageUrl
import com.melsazo.app.shared.preferences.persistedDisplayText
import com.melsazo.app.shared.preferences.persistedLiveLogoUrl
import com.melsazo.app.shared.preferences.live.LiveChannelPreferencesRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressRepository
import java.util.concurrent.CancellationException

class HomePresenter(
    private val connections: ConnectionRepository,
    private val selection: LastUsedConnectionSelector,
    private val movieProgress: VodPlaybackProgressRepository,
    private val episodeProgress: SeriesEpisodePlaybackProgressRepository,
    private val livePreferences: LiveChannelPreferencesRepository,
) {
    /**
     * Both connection lookups must succeed: a throw gives `LocalFailure` and a null gives
     * `NoActiveConnection`. Only after that is a `Ready` state built. With `applyItemLimits` true
     * each list is capped at 10; false leaves them uncapped.
     */
    suspend fun load(applyItemLimits: Boolean = true): HomeState {
        val activeId = try {
            selection.lastSelectedConnectionId()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // `LocalFailure`.
            throw cancelled
        } catch (@Suppress("TooGenericExceptionCaught") failure: Throwable) {
            return HomeState.LocalFailure
        } ?: return HomeState.NoActiveConnection
        val active = try {
            connections.findById(activeId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (@Suppress("TooGenericExceptionCaught") failure: Throwable) {
            return HomeState.LocalFailure
        } ?: return HomeState.NoActiveConnection
        // Collects failures from the optional reads below, so the screen still renders with
        // whatever data loaded.
        var local = false
        // Only `Xtream` connections read progress at all, so other types never set the flag from
        // here.
        val continueItems = if (active.type == ConnectionType.Xtream) {
            val movies = localOrEmpty { movieProgress.listForConnection(activeId) }.also {
                local = local || it.failed
            }
            val episodes = localOrEmpty { episodeProgress.listEpisodesForConnection(activeId) }.also {
                local = local || it.failed
            }
            // Records are dropped when the policy gives no resume position or the title is
            // unusable.
            val movieItems = movies.value.mapNotNull { progress -> movieItem(progress) }
            val episodeItems = episodes.value.mapNotNull { progress -> episodeItem(progress) }
            (movieItems + episodeItems)
                .sortedByDescending { it.updatedAtMillis }
                .take(if (applyItemLimits) 10 else Int.MAX_VALUE)
        } else {
            emptyList()
        }
        val live = try {
            livePreferences.get(activeId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (@Suppress("TooGenericExceptionCaught") failure: Throwable) {
            // A failed live read still yields `Ready`, but with an empty recent list and the flag
            // set.
            local = true
            null
        }
        val recent = live?.recent.orEmpty().mapNotNull { channel ->
            val displayName = persistedDisplayText(channel.channelName) ?: return@mapNotNull null
            HomeRecentLiveItem(
                channelId = channel.channelId,
                title = displayName,
                channelNumber = channel.channelNumber,
                logoUrl = persistedLiveLogoUrl(channel.logoUrl),
                watchedAtMillis = channel.startedAt.epochMilliseconds,
            )
        }.sortedByDescending { it.watchedAtMillis }.take(if (applyItemLimits) 10 else Int.MAX_VALUE)
        return HomeState.Ready(
            connectionId = active.id,
            connectionName = active.displayName.value,
            connectionType = active.type,
            shortcuts = buildList {
                add(HomeShortcut.LiveTv)
                // The `Movies` and `Series` shortcuts follow the same `Xtream` check that gates
                // continue watching.
                if (active.type == ConnectionType.Xtream) {
                    add(HomeShortcut.Movies)
                    add(HomeShortcut.Series)
                }
            },
            continueWatching = continueItems,
            recentlyWatched = recent,
            localDataWarning = local,
        )
    }

    private fun movieItem(progress: VodPlaybackProgress): HomeContinueWatchingItem.Movie? {
        // Only whether a resume position exists matters here; its value is discarded.
        VodPlaybackProgressPolicy.resumePosition(progress) ?: return null
        val title = persistedDisplayText(progress.title) ?: return null
        return HomeContinueWatchingItem.Movie(
            movieId = progress.key.movieId,
            updatedAtMillis = progress.updatedAtMillis,
            title = title,
            imageUrl = persistedDisplayImageUrl(progress.posterUrl),
            progressFraction = progressFraction(progress.positionMs, progress.durationMs),
        )
    }

    private fun episodeItem(progress: SeriesEpisodePlaybackProgress): HomeContinueWatchingItem.Episode? {
        SeriesEpisodePlaybackProgressPolicy.resumePosition(progress) ?: return null
        // Episodes are dropped if they lack a series id or series title, but a missing episode
        // title is kept as null.
        val seriesId = progress.seriesId ?: return null
        val seriesTitle = persistedDisplayText(progress.seriesTitle) ?: return null
        return HomeContinueWatchingItem.Episode(
            seriesId = seriesId,
            episodeId = progress.key.episodeId,
            seasonNumber = progress.seasonNumber,
            episodeNumber = progress.episodeNumber,
            episodeTitle = persistedDisplayText(progress.episodeTitle),
            updatedAtMillis = progress.updatedAtMillis,
            title = seriesTitle,
            imageUrl = persistedDisplayImageUrl(progress.posterUrl),
            progressFraction = progressFraction(progress.positionMs, progress.durationMs),
        )
    }

    /** Share of the programme watched, in 0..1; null when the length is unknown. */
    private fun progressFraction(positionMs: Long, durationMs: Long?): Float? =
        durationMs?.takeIf { it > 0L }?.let { (positionMs.toFloat() / it).coerceIn(0f, 1f) }

    // Reads local data; on failure yields an empty list and flags it as failed.
    private suspend fun <T : Any> localOrEmpty(read: suspend () -> List<T>): LocalResult<T> = try {
        LocalResult(read(), false)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (@Suppress("TooGenericExceptionCaught") failure: Throwable) {
        // Any non-cancellation throwable becomes an empty list marked failed, which callers OR
        // into their partial-failure flag.
        LocalResult(emptyList(), true)
    }

    /**
     * Keeps the list and the failure flag together, so an empty list can be told apart from a
     * failed read.
     */
    private data class LocalResult<T : Any>(val value: List<T>, val failed: Boolean)
}
