/*
 * Drives playback of one series episode at a time: open or retry resolves a source through the
 * parental check and the resolver. Player signals, track lists and selector changes are then
 * folded into one SeriesPlaybackScreen for the caller to render. A generation counter ties each
 * asynchronous result and player callback to the attempt that started it, and each resolution,
 * episode switch and close advances it, so stale results are dropped or answered with the current
 * state. Progress snapshots get strictly increasing times, are filtered by the persistence policy
 * and written to the repository, including the outgoing episode on an adjacent switch. Calls begin
 * with open, and close clears everything.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.resolveAutoplayEpisode
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.playback.PlaybackResolutionError
import com.melsazo.app.shared.playback.PlaybackResolutionResult
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.playback.SeriesPlaybackResolver
import com.melsazo.app.shared.playback.resolveAuthorized
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.series.NoOpSeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressRepository
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

import java.util.concurrent.CancellationException

/**
 * With the default nowMillis returning 0, progress times come entirely from the plusOne step,
 * giving 1, 2, 3 and so on after a close.
 */
class SeriesPlaybackPresenter(
    private val resolver: SeriesPlaybackResolver,
    private val progressRepository: SeriesEpisodePlaybackProgressRepository = NoOpSeriesEpisodePlaybackProgressRepository,
    private val parental: ParentalCatalogAccess? = null,
    private val nowMillis: () -> Long = { 0L },
) {
    // Identity of what is playing; only the episode changes when moving to an adjacent episode,
    // via copy.
    private data class Context(
        val connectionId: ConnectionId,
        val seriesId: SeriesId,
        val seriesTitle: String,
        val episode: SeriesEpisode,
    )

    // Bumped on every resolution, episode change and close; stale callbacks compare against it.
    private var generation = 0L
    // Null before open and after close or a parental denial; most entry points then return null or
    // the current state.
    private var context: Context? = null
    // Set only when a resolution succeeds for the current generation, and cleared at the start of
    // every resolution.
    private var source: PlaybackSource? = null
    // Last screen handed out; stale callbacks get this back unchanged.
    private var state: SeriesPlaybackScreen? = null
    private var tracks = PlaybackTracks()
    private var selector: PlaybackSelector = PlaybackSelector.None
    // Decides initialPositionMs; reset to Beginning for adjacent episodes.
    private var playbackStart: SeriesEpisodePlaybackStart = SeriesEpisodePlaybackStart.Beginning
    // Baseline the persistence policy compares each new snapshot against.
    private var lastPersistedProgress: SeriesEpisodePlaybackProgress? = null
    private var lastProgressTimestamp = 0L
    // Sticky once any snapshot is completed, so later snapshots for the same episode are built
    // with ended set even after seeking back.
    private var completionReached = false

    suspend fun open(
        connectionId: ConnectionId,
        seriesId: SeriesId,
        seriesTitle: String,
        episode: SeriesEpisode,
        start: SeriesEpisodePlaybackStart = SeriesEpisodePlaybackStart.Beginning,
        savedProgress: SeriesEpisodePlaybackProgress? = null,
        progress: (SeriesPlaybackScreen) -> Unit = {},
    ): SeriesPlaybackScreen? {
        // Set before resolving because resolveCurrent and info read it.
        context = Context(
            connectionId = connectionId,
            seriesId = seriesId,
            seriesTitle = seriesTitle,
            episode = episode,
        )
        playbackStart = start
        // The saved progress becomes the persistence baseline only when resuming; starting from
        // the beginning leaves no baseline.
        lastPersistedProgress = (start as? SeriesEpisodePlaybackStart.Resume)?.let { savedProgress }
        // Seeded from the saved record whether or not resuming, so the first new snapshot is
        // stamped after it; saved at 5000 with nowMillis at 0 gives 5001.
        lastProgressTimestamp = savedProgress?.updatedAtMillis ?: 0L
        completionReached = false
        return resolveCurrent(progress)
    }

    // Re-resolves the same context under a new generation; returns null if nothing is open.
    suspend fun retry(progress: (SeriesPlaybackScreen) -> Unit = {}): SeriesPlaybackScreen? =
        context?.let { resolveCurrent(progress) }

    // Both this and previousEpisode hand the given episode to playAdjacentEpisode; the direction
    // comes only from which episode the caller passes.
    suspend fun nextEpisode(
        attempt: Long,
        positionMs: Long,
        durationMs: Long?,
        episode: SeriesEpisode,
        onEpisodeChanged: () -> Unit = {},
        onProgressPersisted: (SeriesEpisodePlaybackProgress) -> Unit = {},
        progress: (SeriesPlaybackScreen) -> Unit = {},
    ): SeriesNextEpisodeTransition? =
        playAdjacentEpisode(
            attempt = attempt,
            positionMs = positionMs,
            durationMs = durationMs,
            episode = episode,
            onEpisodeChanged = onEpisodeChanged,
            onProgressPersisted = onProgressPersisted,
            progress = progress,
        )

    suspend fun previousEpisode(
        attempt: Long,
        positionMs: Long,
        durationMs: Long?,
        episode: SeriesEpisode,
        onEpisodeChanged: () -> Unit = {},
        onProgressPersisted: (SeriesEpisodePlaybackProgress) -> Unit = {},
        progress: (SeriesPlaybackScreen) -> Unit = {},
    ): SeriesNextEpisodeTransition? =
        playAdjacentEpisode(
            attempt = attempt,
            positionMs = positionMs,
            durationMs = durationMs,
            episode = episode,
            onEpisodeChanged = onEpisodeChanged,
            onProgressPersisted = onProgressPersisted,
            progress = progress,
        )

    private suspend fun playAdjacentEpisode(
        attempt: Long,
        positionMs: Long,
        durationMs: Long?,
        episode: SeriesEpisode,
        onEpisodeChanged: () -> Unit,
        onProgressPersisted: (SeriesEpisodePlaybackProgress) -> Unit,
        progress: (SeriesPlaybackScreen) -> Unit,
    ): SeriesNextEpisodeTransition? {
        val current = context ?: return null
        // The attempt must match the current generation and the series must still be presentable,
        // otherwise nothing changes.
        if (attempt != generation || !canPresentCurrent()) return null

        // The outgoing snapshot is taken first because progressSnapshot keys it on the current
        // context and rejects the attempt once generation moves on.
        val snapshot = progressSnapshot(
            attempt = attempt,
            positionMs = positionMs,
            durationMs = durationMs,
        )
        // Advancing generation before the suspending save makes player callbacks still carrying
        // the old attempt miss, so they cannot record progress against the new episode.
        val transitionGeneration = generation + 1
        generation = transitionGeneration
        context = current.copy(episode = episode)
        playbackStart = SeriesEpisodePlaybackStart.Beginning
        lastPersistedProgress = null
        lastProgressTimestamp = 0
        completionReached = false
        onEpisodeChanged()

        // A null snapshot skips the save and leaves outgoingProgress null.
        val completedProgress = snapshot?.let { progressRepository.upsertEpisode(it) }
        completedProgress?.let(onProgressPersisted)
        // Another transition or close may have happened while the previous episode was being saved.
        if (
            transitionGeneration != generation ||
            context?.episode?.id != episode.id
        ) {
            // Returns the state as it stands instead of resolving an episode that is no longer
            // current.
            return SeriesNextEpisodeTransition(
                outgoingProgress = completedProgress,
                screen = state,
            )
        }
        // resolveCurrent advances generation once more, so the attempt for the new episode is
        // transitionGeneration plus one.
        return SeriesNextEpisodeTransition(
            outgoingProgress = completedProgress,
            screen = resolveCurrent(progress),
        )
    }

    fun canPlay(episode: SeriesEpisode): Boolean = resolver.canResolve(episode)

    // False with nothing open; true when no parental access is configured; otherwise the parental
    // check for the series decides.
    fun canPresentCurrent(): Boolean = context?.let { current ->
        parental?.canPresent(
            current.connectionId,
            ParentalContentRef(CategoryCatalog.Series, current.seriesId.value),
        ) ?: true
    } ?: false

    // Details must belong to the connection and series now playing; null details fail the series
    // comparison because the current series id is non-null. The episode picked from details is
    // dropped if the resolver cannot play it.
    fun autoplayEpisode(connectionId: ConnectionId?, details: SeriesDetails?): SeriesEpisode? {
        val current = context ?: return null
        if (
            connectionId != current.connectionId ||
            details?.seriesId != current.seriesId ||
            !canPresentCurrent()
        ) {
            return null
        }
        return resolveAutoplayEpisode(details, current.episode.id)
            ?.takeIf(::canPlay)
    }

    fun sourceForPlayer(): PlaybackSource? = source

    // A Resume start at -500 yields 0; Beginning also yields 0.
    fun initialPositionMs(): Long =
        (playbackStart as? SeriesEpisodePlaybackStart.Resume)?.positionMs?.coerceAtLeast(0) ?: 0

    // Returns the newly saved record, the previous baseline when the policy declines to save
    // (force is handed to the policy), or null when no snapshot can be made.
    suspend fun recordProgress(
        attempt: Long,
        positionMs: Long,
        durationMs: Long?,
        ended: Boolean = false,
        force: Boolean = false,
    ): SeriesEpisodePlaybackProgress? {
        val snapshot = progressSnapshot(
            attempt = attempt,
            positionMs = positionMs,
            durationMs = durationMs,
            ended = ended,
        ) ?: return null
        if (!SeriesEpisodePlaybackProgressPolicy.shouldPersist(
                previous = lastPersistedProgress,
                next = snapshot,
                force = force,
            )
        ) {
            return lastPersistedProgress
        }
        val persisted = persistProgress(snapshot)
        // Context is reread after the suspending save; the baseline moves only if the same
        // attempt, connection and episode are still current, so a late save cannot become a new
        // episode's baseline. The persisted value is still returned.
        val current = context
        if (
            attempt == generation &&
            current != null &&
            current.connectionId == snapshot.key.connectionId &&
            current.episode.id == snapshot.key.episodeId
        ) {
            lastPersistedProgress = persisted
        }
        return persisted
    }

    fun progressSnapshot(
        attempt: Long,
        positionMs: Long,
        durationMs: Long?,
        ended: Boolean = false,
    ): SeriesEpisodePlaybackProgress? {
        // Null with nothing open or a stale attempt; neither case advances the timestamp.
        val current = context ?: return null
        if (attempt != generation) return null
        // Keep update times strictly increasing even if the clock stalls or goes back.
        val monotonicUpdateTime = maxOf(nowMillis().coerceAtLeast(0), lastProgressTimestamp.plusOne())
        lastProgressTimestamp = monotonicUpdateTime
        val key = SeriesEpisodePlaybackProgressKey(
            connectionId = current.connectionId,
            episodeId = current.episode.id,
        )
        // When the policy yields null no snapshot is returned, but lastProgressTimestamp has
        // already moved forward; otherwise display fields from the context are copied in.
        val snapshot = SeriesEpisodePlaybackProgressPolicy.progress(
            key = key,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAtMillis = monotonicUpdateTime,
            ended = ended || completionReached,
            seriesId = current.seriesId,
        )?.copy(
            seriesTitle = current.seriesTitle,
            episodeTitle = current.episode.title,
            seasonNumber = current.episode.seasonNumber,
            episodeNumber = current.episode.episodeNumber,
            posterUrl = current.episode.thumbnailUrl,
        ) ?: return null
        completionReached = completionReached || snapshot.completed
        return snapshot
    }

    suspend fun persistProgress(value: SeriesEpisodePlaybackProgress): SeriesEpisodePlaybackProgress? =
        progressRepository.upsertEpisode(value)

    fun playerState(attempt: Long, signal: PlayerSignal): SeriesPlaybackScreen? {
        // Stale attempts get the current state back unchanged.
        if (attempt != generation) return state
        // Playing keeps the previous overlay visibility, or true if there is no state yet; the
        // other signals force it visible.
        val nextOverlay = when (signal) {
            PlayerSignal.Playing -> state?.info?.overlayVisible ?: true
            PlayerSignal.Buffering,
            PlayerSignal.Paused,
            PlayerSignal.Failure,
            -> true
        }
        val nextInfo = info(nextOverlay)
        val nextState = when (signal) {
            PlayerSignal.Playing -> SeriesPlaybackScreen.Playing(nextInfo, attempt)
            PlayerSignal.Buffering -> SeriesPlaybackScreen.Buffering(nextInfo, attempt)
            PlayerSignal.Paused -> SeriesPlaybackScreen.Paused(nextInfo.copy(overlayVisible = true), attempt)
            PlayerSignal.Failure -> SeriesPlaybackScreen.Failure(
                info = nextInfo.copy(overlayVisible = true),
                message = "This episode could not be played.",
                attempt = attempt,
            )
        }
        state = nextState
        return nextState
    }

    fun playerTracks(attempt: Long, value: PlaybackTracks): SeriesPlaybackScreen? {
        if (attempt != generation) return state
        tracks = value
        return updateInfo()
    }

    // Selector changes are not tied to an attempt; with no state the field still changes and null
    // is returned.
    fun openSelector(value: PlaybackSelector): SeriesPlaybackScreen? {
        selector = value
        return updateInfo()
    }

    fun closeSelector(): SeriesPlaybackScreen? {
        selector = PlaybackSelector.None
        return updateInfo()
    }

    fun showOverlay(): SeriesPlaybackScreen? = updateOverlay(true)

    // Hiding happens only while playing with no selector open; otherwise the current state is
    // returned as is.
    fun hideOverlay(): SeriesPlaybackScreen? =
        if (state is SeriesPlaybackScreen.Playing && selector == PlaybackSelector.None) {
            updateOverlay(false)
        } else {
            state
        }

    fun close() {
        // Advancing generation makes any in-flight resolution or player callback see a mismatch
        // and leave the reset state alone.
        generation += 1
        context = null
        source = null
        state = null
        tracks = PlaybackTracks()
        selector = PlaybackSelector.None
        playbackStart = SeriesEpisodePlaybackStart.Beginning
        lastPersistedProgress = null
        lastProgressTimestamp = 0
        completionReached = false
    }

    private suspend fun resolveCurrent(progress: (SeriesPlaybackScreen) -> Unit): SeriesPlaybackScreen? {
        val current = context ?: return state
        // Attempts carried by Preparing and Failure screens equal this generation; callers pass
        // that value back as attempt.
        val resolutionGeneration = generation + 1
        generation = resolutionGeneration
        // Cleared before the suspending call so the player cannot pick up the previous episode's
        // source during resolution.
        source = null
        tracks = PlaybackTracks()
        selector = PlaybackSelector.None

        return try {
            when (
                val result = resolveAuthorized(
                    parental = parental,
                    connectionId = current.connectionId,
                    catalog = CategoryCatalog.Series,
                    originalId = current.seriesId.value,
                    episodeId = current.episode.id.value,
                ) {
                    // If a newer resolution or close started before this lambda runs, it skips the
                    // resolver and returns a failure that the Failure branch below ignores because
                    // generation no longer matches.
                    if (resolutionGeneration != generation) {
                        PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
                    } else {
                        // Resolving is published before the resolver is called, so the caller sees
                        // it during the wait.
                        SeriesPlaybackScreen.Resolving(info(true)).also { value ->
                            state = value
                            progress(value)
                        }
                        resolver.resolve(current.connectionId, current.episode)
                    }
                }
            ) {
                // Parental access denied.
                null -> {
                    // A denial for the current attempt closes the presenter, so the returned state
                    // is null; a denial for a stale attempt returns whatever is current.
                    if (resolutionGeneration == generation) close()
                    state
                }
                is PlaybackResolutionResult.Success -> {
                    if (resolutionGeneration == generation) {
                        source = result.source
                        SeriesPlaybackScreen.Preparing(info(true), resolutionGeneration).also { value ->
                            state = value
                            progress(value)
                        }
                    } else {
                        state
                    }
                }
                is PlaybackResolutionResult.Failure -> {
                    if (resolutionGeneration == generation) {
                        SeriesPlaybackScreen.Failure(
                            info = info(true),
                            message = result.error.message,
                            attempt = resolutionGeneration,
                        ).also { value ->
                            state = value
                            progress(value)
                        }
                    } else {
                        state
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Failure screen.
            throw cancelled
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            // Any other exception becomes a generic episode failure, and only for the current
            // attempt.
            if (resolutionGeneration == generation) {
                SeriesPlaybackScreen.Failure(
                    info = info(true),
                    message = PlaybackResolutionError.EPISODE_GENERIC.message,
                    attempt = resolutionGeneration,
                ).also { value ->
                    state = value
                    progress(value)
                }
            } else {
                state
            }
        }
    }

    // Rebuilds info with the latest tracks and selector while keeping overlay visibility.
    private fun updateInfo(): SeriesPlaybackScreen? =
        state?.let { updateOverlay(it.info.overlayVisible) }

    private fun updateOverlay(visible: Boolean): SeriesPlaybackScreen? {
        val current = state ?: return null
        val info = info(visible)
        // Each subtype is copied so the screen kind and its attempt stay the same and only info
        // changes.
        val next = when (current) {
            is SeriesPlaybackScreen.Resolving -> current.copy(info = info)
            is SeriesPlaybackScreen.Preparing -> current.copy(info = info)
            is SeriesPlaybackScreen.Buffering -> current.copy(info = info)
            is SeriesPlaybackScreen.Playing -> current.copy(info = info)
            is SeriesPlaybackScreen.Paused -> current.copy(info = info)
            is SeriesPlaybackScreen.Failure -> current.copy(info = info)
        }
        state = next
        return next
    }

    private fun info(overlayVisible: Boolean): SeriesPlaybackInfo {
        // Throws if no context is set.
        val current = checkNotNull(context)
        // e.g. "S01E02 · Title"
        val label = buildString {
            append("S")
            append(current.episode.seasonNumber.toString().padStart(2, '0'))
            // Episode number is optional: season 3 without one gives "S03 · Title"; padStart never
            // truncates, so season 123 stays "S123".
            current.episode.episodeNumber?.let {
                append("E")
                append(it.toString().padStart(2, '0'))
            }
            append(" · ")
            append(current.episode.title)
        }
        return SeriesPlaybackInfo(
            title = current.seriesTitle,
            overlayVisible = overlayVisible,
            tracks = tracks,
            selector = selector,
            metadata = label,
        )
    }

    // Saturates at Long.MAX_VALUE instead of overflowing to a negative value.
    private fun Long.plusOne(): Long = if (this == Long.MAX_VALUE) this else this + 1
}
