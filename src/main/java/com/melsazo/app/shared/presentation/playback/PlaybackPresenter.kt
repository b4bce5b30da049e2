/*
 * Drives a live-channel playback screen: it keeps the open channel list and position, resolves a
 * playable source for the current channel through the parental-aware resolver, and turns player
 * signals into PlaybackScreen values. Each resolution raises a generation counter, and player
 * callbacks, late results and started-playback records are ignored unless they carry the current
 * generation. Callers start with open or openZap, then move between channels, feed in player
 * state, tracks and EPG, and end with close, which resets all fields. Screen info is rebuilt from
 * the Context together with the shared tracks, selector, favorite flag and preference message.
 */
package com.melsazo.app.shared.presentation.playback

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.playback.PlaybackResolutionError
import com.melsazo.app.shared.playback.PlaybackResolutionResult
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.playback.PlaybackSourceResolver
import com.melsazo.app.shared.playback.resolveAuthorized
import com.melsazo.app.shared.playback.zapping.ZapRequest
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.live.EmptyLiveChannelPreferencesRepository
import com.melsazo.app.shared.preferences.live.LiveChannelPreferencesRepository
import com.melsazo.app.shared.preferences.live.LivePlaybackStartedAt
import com.melsazo.app.shared.preferences.live.RecentLiveChannel
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * nowMillis supplies the timestamp for recently-watched records, and parental is passed unchanged
 * to resolveAuthorized.
 */
class PlaybackPresenter(
    private val resolver: PlaybackSourceResolver,
    private val preferences: LiveChannelPreferencesRepository = EmptyLiveChannelPreferencesRepository,
    private val parental: ParentalCatalogAccess? = null,
    private val nowMillis: () -> Long = { 0L }
) {
    // Attempt number, raised by every resolveCurrent and by close, so any number handed out
    // earlier stops matching.
    private var generation = 0L
    private var context: Context? = null
    private var source: PlaybackSource? = null
    private var state: PlaybackScreen? = null
    private var tracks = PlaybackTracks()
    private var selector = PlaybackSelector.None
    private var favoriteUpdating = false
    private var preferenceMessage: String? = null
    // Generation already recorded as started, so recordPlaybackStarted writes at most once per
    // attempt.
    private var startedAttempt: Long? = null
    // Generation of the latest resolution started by a zap; it keeps the overlay hidden while that
    // attempt buffers.
    private var zapAttempt: Long? = null

    suspend fun open(
        connectionId: ConnectionId,
        categoryId: LiveCategoryId,
        channels: List<LiveChannelRow>,
        initial: LiveChannelId,
        progress: (PlaybackScreen) -> Unit = {}
    ): PlaybackScreen? {
        val index = channels.indexOfFirst { it.id == initial }
        // An initial id missing from the list returns null and leaves the current context and
        // state untouched.
        if (index < 0) return null
        context = Context(connectionId, categoryId, channels, index, channels[index].isFavorite)
        return resolveCurrent(progress)
    }

    suspend fun openZap(
        request: ZapRequest,
        categoryId: LiveCategoryId,
        row: LiveChannelRow,
        progress: (PlaybackScreen) -> Unit
    ): PlaybackScreen? {
        // A mismatched or unauthorized request returns null and changes nothing; otherwise the
        // context holds only this row, so next and previous cannot move.
        if (row.id != request.channelId || !request.isAuthorized) return null
        context = Context(request.connectionId, categoryId, listOf(row), 0, row.isFavorite)
        return resolveCurrent(progress, request)
    }

    suspend fun nextChannel(progress: (PlaybackScreen) -> Unit = {}): PlaybackScreen? {
        val current = context ?: return state
        // There is no wraparound: at the last channel the current screen is returned and no new
        // attempt starts.
        if (current.index >= current.channels.lastIndex) return state
        current.index += 1
        current.epg = current.channels[current.index].epg
        return resolveCurrent(progress)
    }

    suspend fun previousChannel(progress: (PlaybackScreen) -> Unit = {}): PlaybackScreen? {
        val current = context ?: return state
        if (current.index <= 0) return state
        current.index -= 1
        current.epg = current.channels[current.index].epg
        return resolveCurrent(progress)
    }

    suspend fun retry(progress: (PlaybackScreen) -> Unit = {}): PlaybackScreen? {
        // Retry resolves the same index again under a new generation.
        context ?: return null
        return resolveCurrent(progress)
    }

    fun sourceForPlayer(): PlaybackSource? = source

    fun activeAttempt(): Long = generation

    fun currentChannelId(): LiveChannelId? = context?.let { it.channels.getOrNull(it.index)?.id }

    fun currentConnectionId(): ConnectionId? = context?.connectionId

    fun applyEpg(values: Map<LiveChannelId, LiveEpgChannelUi>): PlaybackScreen? {
        val current = context ?: return state
        val screen = state ?: return null
        // A channel missing from the map clears the EPG to null; if the value is unchanged, the
        // same screen is returned without being rebuilt.
        val epg = values[current.channels[current.index].id]
        current.epg = epg
        if (screen.info.epg == epg) return screen
        return replaceInfo(screen, screen.info.copy(epg = epg))
    }

    fun playerState(attempt: Long, state: PlayerSignal): PlaybackScreen? {
        // Signals from an earlier attempt are ignored, so a late callback from a previous channel
        // cannot overwrite the screen.
        if (attempt != generation) return this.state
        // Example: with zapAttempt 5, a Buffering signal for attempt 5 keeps the overlay as it
        // was, hidden if hidden; for a non-zap attempt, buffering shows it.
        val overlayVisible = when (state) {
            PlayerSignal.Playing -> this.state?.info?.overlayVisible ?: true
            PlayerSignal.Buffering -> zapAttempt != attempt || this.state?.info?.overlayVisible == true
            PlayerSignal.Paused, PlayerSignal.Failure -> true
        }
        val info = info(overlayVisible)
        val screen = when (state) {
            PlayerSignal.Playing -> PlaybackScreen.Playing(info, attempt)
            PlayerSignal.Buffering -> PlaybackScreen.Buffering(info, attempt)
            PlayerSignal.Paused -> PlaybackScreen.Paused(info.copy(overlayVisible = true), attempt)
            PlayerSignal.Failure -> PlaybackScreen.Failure(
                info.copy(overlayVisible = true),
                "The channel could not be prepared.",
                attempt
            )
        }
        this.state = screen
        return screen
    }

    fun playerTracks(attempt: Long, tracks: PlaybackTracks): PlaybackScreen? {
        if (attempt != generation) return state
        this.tracks = tracks
        return updateInfo()
    }

    // startedAttempt is set before the suspending write, so a failed write is not retried for the
    // same attempt and the result is false.
    suspend fun recordPlaybackStarted(attempt: Long): Boolean {
        val current = context ?: return false
        if (attempt != generation || startedAttempt == attempt) return false
        startedAttempt = attempt
        val row = current.channels[current.index]
        return try {
            preferences.recordRecentlyWatched(
                current.connectionId,
                RecentLiveChannel(
                    row.id,
                    LivePlaybackStartedAt(nowMillis()),
                    row.name,
                    row.number,
                    row.logoUrl
                )
            )
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun toggleFavorite(): PlaybackScreen? {
        val current = context ?: return state
        // Blocks a second toggle while the first is suspended in the repository call.
        if (favoriteUpdating) return state
        favoriteUpdating = true
        preferenceMessage = null
        return try {
            val favorites = preferences.toggleFavorite(
                current.connectionId,
                current.channels[current.index].id
            )
            // The flag is read from the returned favorites set rather than flipped locally, so it
            // matches what the repository stored.
            current.isFavorite = favorites.favorites.contains(
                current.channels[current.index].id
            )
            updateInfo()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // The message stays on the screen until the next toggle, resolution or close clears
            // it.
            preferenceMessage = "Favorites could not be updated."
            updateInfo()
        } finally {
            favoriteUpdating = false
        }
    }

    fun applyFavorite(channelId: LiveChannelId, favorite: Boolean): PlaybackScreen? {
        val current = context ?: return state
        // Updates for any channel other than the current one are ignored.
        if (current.channels.getOrNull(current.index)?.id != channelId) return state
        current.isFavorite = favorite
        return updateInfo()
    }

    fun openSelector(value: PlaybackSelector): PlaybackScreen? {
        selector = value
        return updateInfo()
    }

    fun closeSelector(): PlaybackScreen? {
        selector = PlaybackSelector.None
        return updateInfo()
    }

    fun showOverlay(): PlaybackScreen? = updateOverlay(true)

    fun hideOverlay(): PlaybackScreen? {
        // The overlay cannot be hidden while a selector is open, and it is hidden only in the
        // Playing screen.
        if (selector != PlaybackSelector.None) return state
        return if (state is PlaybackScreen.Playing) updateOverlay(false) else state
    }

    fun close() {
        // Raising the generation makes in-flight resolutions and pending player callbacks stale
        // before the fields are cleared.
        generation += 1
        source = null
        context = null
        state = null
        tracks = PlaybackTracks()
        selector = PlaybackSelector.None
        startedAttempt = null
        favoriteUpdating = false
        preferenceMessage = null
    }

    private suspend fun resolveCurrent(
        onProgress: (PlaybackScreen) -> Unit,
        zapRequest: ZapRequest? = null
    ): PlaybackScreen? {
        val current = context ?: return state
        // A new generation makes results and player callbacks of earlier attempts stale.
        val requestGeneration = generation + 1
        generation = requestGeneration
        source = null
        tracks = PlaybackTracks()
        selector = PlaybackSelector.None
        startedAttempt = null
        preferenceMessage = null
        // The favorite flag goes back to the row's own value for every attempt, so a toggle made
        // earlier is not kept across channels.
        current.isFavorite = current.channels[current.index].isFavorite
        zapAttempt = if (zapRequest == null) null else requestGeneration
        val channelId = current.channels[current.index].id
        val connectionId = current.connectionId
        // The lambda checks the generation again before any work, because a newer attempt may have
        // started while this call was suspended.
        val result = resolveAuthorized(
            parental,
            connectionId,
            CategoryCatalog.Live,
            channelId.value
        ) {
            if (requestGeneration != generation || (zapRequest != null && !zapRequest.isAuthorized)) {
                PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
            } else {
                // A zap attempt starts with the overlay hidden; a normal open or channel change
                // shows it.
                val resolving = PlaybackScreen.Resolving(info(zapRequest == null))
                state = resolving
                onProgress(resolving)
                resolver.resolve(connectionId, channelId)
            }
        }
        // Throws if the coroutine was cancelled during resolution, so a cancelled call publishes
        // no screen.
        coroutineContext.ensureActive()
        if (zapRequest != null && !zapRequest.isAuthorized) return null
        // A null result closes the presenter only if this is still the newest attempt; after close
        // the returned state is null.
        if (result == null) {
            if (requestGeneration == generation) {
                close()
            }
            return state
        }
        return when (result) {
            is PlaybackResolutionResult.Success -> {
                // A success that arrives after a newer attempt began is dropped, so the player
                // never receives a source for the wrong channel.
                if (requestGeneration != generation) return state
                source = result.source
                PlaybackScreen.Preparing(info(zapRequest == null), requestGeneration).also {
                    state = it
                    onProgress(it)
                }
            }

            is PlaybackResolutionResult.Failure -> {
                if (requestGeneration != generation) return state
                // A failure always shows the overlay, so the message is visible.
                PlaybackScreen.Failure(
                    info(true),
                    result.error.message,
                    requestGeneration
                ).also {
                    state = it
                    onProgress(it)
                }
            }
        }
    }

    // Only the shared fields are refreshed; the channel name, position and EPG are kept from the
    // existing info.
    private fun updateOverlay(visible: Boolean): PlaybackScreen? {
        val screen = state ?: return null
        val info = screen.info.copy(
            overlayVisible = visible,
            isFavorite = context?.isFavorite ?: false,
            preferenceMessage = preferenceMessage,
            tracks = tracks,
            selector = selector
        )
        return when (screen) {
            is PlaybackScreen.Resolving -> screen.copy(info = info)
            is PlaybackScreen.Preparing -> screen.copy(info = info)
            is PlaybackScreen.Buffering -> screen.copy(info = info)
            is PlaybackScreen.Playing -> screen.copy(info = info)
            is PlaybackScreen.Paused -> screen.copy(info = info)
            is PlaybackScreen.Failure -> screen.copy(info = info)
        }.also { state = it }
    }

    private fun updateInfo(): PlaybackScreen? {
        // Keeps the current overlay visibility and returns null when no screen exists yet.
        return updateOverlay(state?.info?.overlayVisible ?: return null)
    }

    // Unlike updateOverlay, this stores the given info as is, without refreshing the shared
    // fields.
    private fun replaceInfo(screen: PlaybackScreen, info: PlaybackInfo): PlaybackScreen =
        when (screen) {
            is PlaybackScreen.Resolving -> screen.copy(info = info)
            is PlaybackScreen.Preparing -> screen.copy(info = info)
            is PlaybackScreen.Buffering -> screen.copy(info = info)
            is PlaybackScreen.Playing -> screen.copy(info = info)
            is PlaybackScreen.Paused -> screen.copy(info = info)
            is PlaybackScreen.Failure -> screen.copy(info = info)
        }.also { state = it }

    // Position is one-based: index 2 of 5 channels gives position 3, with canPrevious and canNext
    // both true.
    private fun info(overlayVisible: Boolean): PlaybackInfo {
        val current = checkNotNull(context)
        val channel = current.channels[current.index]
        return PlaybackInfo(
            channelName = channel.name,
            position = current.index + 1,
            total = current.channels.size,
            canPrevious = current.index > 0,
            canNext = current.index < current.channels.lastIndex,
            overlayVisible = overlayVisible,
            isFavorite = current.isFavorite,
            preferenceMessage = preferenceMessage,
            tracks = tracks,
            selector = selector,
            epg = current.epg,
            channelNumber = channel.number,
            logoUrl = channel.logoUrl
        )
    }

    // Mutable position within a fixed channel list; epg defaults to the EPG of the row at the
    // starting index.
    private data class Context(
        val connectionId: ConnectionId,
        val categoryId: LiveCategoryId,
        val channels: List<LiveChannelRow>,
        var index: Int,
        var isFavorite: Boolean,
        var epg: LiveEpgChannelUi? = channels[index].epg
    )
}
