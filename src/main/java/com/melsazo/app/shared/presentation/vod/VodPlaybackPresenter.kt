/*
 * Manages VOD playback for one movie at a time. open stores the movie and the resume choice, then
 * resolves a source through resolveAuthorized and emits a Resolving screen followed by Preparing
 * or Failure. A generation counter tags each resolution attempt. Player signals, track updates and
 * progress writes that carry an older attempt are ignored, and close bumps the counter so anything
 * still in flight goes stale. Every screen rebuilds its info from the current movie, tracks and
 * selector plus an overlay flag. Progress snapshots get strictly increasing timestamps, pass
 * through VodPlaybackProgressPolicy and are upserted into the repository.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.playback.PlaybackResolutionError
import com.melsazo.app.shared.playback.PlaybackResolutionResult
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.playback.VodPlaybackResolver
import com.melsazo.app.shared.playback.resolveAuthorized
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.vod.NoOpVodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressRepository
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

/**
 * Pure VOD playback orchestration with no Android, Media3, timer, or network dependency.
 */
class VodPlaybackPresenter(
    private val resolver: VodPlaybackResolver,
    private val progressRepository: VodPlaybackProgressRepository = NoOpVodPlaybackProgressRepository,
    private val parental: ParentalCatalogAccess? = null,
    private val nowMillis: () -> Long = { 0L },
) {
    private var context: Context? = null
    private var source: PlaybackSource? = null
    private var tracks: PlaybackTracks = PlaybackTracks()
    private var selector: PlaybackSelector = PlaybackSelector.None
    private var state: VodPlaybackScreen? = null
    // Incremented by each resolution and by close. The attempt values handed to callers are
    // compared with it to detect stale callbacks.
    private var generation: Long = 0
    private var playbackStart: VodPlaybackStart = VodPlaybackStart.Beginning
    // Baseline that shouldPersist compares new snapshots against. It is cleared by close and only
    // updated when its write still matches the current attempt and movie.
    private var lastPersistedProgress: VodPlaybackProgress? = null
    // Keeps persisted timestamps monotonic and never negative, even when the clock moves backward.
    private var lastProgressTimestamp = 0L

    // A saved value becomes the persistence baseline only for a Resume start. Its timestamp seeds
    // the counter even for a Beginning start, so new snapshots sort after it.
    suspend fun open(connectionId: ConnectionId, details: VodMovieDetails, start: VodPlaybackStart = VodPlaybackStart.Beginning, savedProgress: VodPlaybackProgress? = null, progress: (VodPlaybackScreen) -> Unit = {},): VodPlaybackScreen? {
        context = Context(connectionId, details)
        playbackStart = start
        lastPersistedProgress = (start as? VodPlaybackStart.Resume)?.let { savedProgress }
        lastProgressTimestamp = savedProgress?.updatedAtMillis ?: 0L
        return resolveCurrent(progress)
    }

    // Returns null before any open or after close. Otherwise it re-resolves under a new attempt
    // number.
    suspend fun retry(progress: (VodPlaybackScreen) -> Unit = {}): VodPlaybackScreen? = if (context != null) resolveCurrent(progress) else null

    fun canPlay(details: VodMovieDetails): Boolean = resolver.canResolve(details)

    fun sourceForPlayer(): PlaybackSource? = source
    // A negative resume position is clamped to 0, and a Beginning start also yields 0.
    fun initialPositionMs(): Long = (playbackStart as? VodPlaybackStart.Resume)?.positionMs?.coerceAtLeast(0L) ?: 0L

    // Returns null for a stale attempt or when the policy produces no progress. Returns the
    // previous persisted value when the policy skips the write.
    suspend fun recordProgress(attempt: Long, positionMs: Long, durationMs: Long?, ended: Boolean = false, force: Boolean = false): VodPlaybackProgress? {
        val progress = progressSnapshot(attempt, positionMs, durationMs, ended) ?: return null
        if (!VodPlaybackProgressPolicy.shouldPersist(lastPersistedProgress, progress, force)) return lastPersistedProgress

        // Only remember the stored value if the same attempt and movie are still current after the
        // suspended write.
        return persistProgress(progress).also {
            if (attempt == generation && context?.connectionId == progress.key.connectionId && context?.details?.movieId == progress.key.movieId) lastPersistedProgress = it
        }
    }

    fun progressSnapshot(attempt: Long, positionMs: Long, durationMs: Long?, ended: Boolean = false): VodPlaybackProgress? {
        val movie = context ?: return null
        // Stale attempts return here, before the timestamp counter is touched, so ignored calls
        // never advance it.
        if (attempt != generation) return null
        // Preserve per-session write order even when multiple values share one millisecond or the
        // system wall clock jumps backward.
        val nextTimestamp = if (lastProgressTimestamp != Long.MAX_VALUE) lastProgressTimestamp + 1 else Long.MAX_VALUE
        // Example with the previous timestamp at 1000: a clock reading of 1000 gives 1001, 500
        // also gives 1001, and 2000 gives 2000. A negative clock counts as 0, and the value
        // saturates at Long.MAX_VALUE.
        val updatedAt = maxOf(nowMillis().coerceAtLeast(0L), nextTimestamp).also { lastProgressTimestamp = it }
        // Title and poster come from the current movie details, not from the policy result.
        return VodPlaybackProgressPolicy.progress(
            VodPlaybackProgressKey(movie.connectionId, movie.details.movieId), positionMs, durationMs, updatedAt, ended,
        )?.copy(title = movie.details.title, posterUrl = movie.details.posterUrl)
    }

    suspend fun persistProgress(value: VodPlaybackProgress): VodPlaybackProgress = progressRepository.upsert(value)

    fun playerState(attempt: Long, signal: PlayerSignal): VodPlaybackScreen? {
        // A stale attempt leaves the screen unchanged.
        if (attempt != generation) return state
        // Playing keeps whatever overlay visibility the current screen has, or shows the overlay
        // when there is no screen yet. Every other signal forces the overlay visible.
        val visible = when (signal) { PlayerSignal.Playing -> state?.info?.overlayVisible ?: true; PlayerSignal.Buffering, PlayerSignal.Paused, PlayerSignal.Failure -> true }
        val info = info(visible)
        return when (signal) {
            PlayerSignal.Buffering -> VodPlaybackScreen.Buffering(info, attempt)
            PlayerSignal.Playing -> VodPlaybackScreen.Playing(info, attempt)
            PlayerSignal.Paused -> VodPlaybackScreen.Paused(info.copy(overlayVisible = true), attempt)
            PlayerSignal.Failure -> VodPlaybackScreen.Failure(info.copy(overlayVisible = true), "This movie could not be played.", attempt)
        }.also { state = it }
    }

    // Tracks reported for a stale attempt are dropped and do not replace the stored tracks.
    fun playerTracks(attempt: Long, value: PlaybackTracks): VodPlaybackScreen? { if (attempt != generation) return state; tracks = value; return updateInfo() }
    // The selector is stored even when no screen exists yet; in that case this returns null and
    // the selector appears in the next info built.
    fun openSelector(value: PlaybackSelector): VodPlaybackScreen? { selector = value; return updateInfo() }
    fun closeSelector(): VodPlaybackScreen? { selector = PlaybackSelector.None; return updateInfo() }
    fun showOverlay(): VodPlaybackScreen? = updateOverlay(true)
    // The overlay can be hidden only while playing with no selector open. Otherwise the current
    // screen is returned unchanged.
    fun hideOverlay(): VodPlaybackScreen? = if (state is VodPlaybackScreen.Playing && selector == PlaybackSelector.None) updateOverlay(false) else state

    // Bumping generation here turns any pending resolution, player callback or progress write into
    // a stale attempt.
    fun close() { generation++; context = null; source = null; state = null; tracks = PlaybackTracks(); selector = PlaybackSelector.None; playbackStart = VodPlaybackStart.Beginning; lastPersistedProgress = null; lastProgressTimestamp = 0L }

    private suspend fun resolveCurrent(progress: (VodPlaybackScreen) -> Unit): VodPlaybackScreen? {
        val movie = context ?: return state
        // Source, tracks and selector are cleared before resolving, so sourceForPlayer returns
        // null until this attempt succeeds.
        val attempt = ++generation; source = null; tracks = PlaybackTracks(); selector = PlaybackSelector.None
        val result = resolveAuthorized(parental, movie.connectionId, CategoryCatalog.Movies, movie.details.movieId.value) {
            // A superseded attempt skips the resolver. The failure it returns is then discarded
            // below, because its attempt no longer matches generation.
            if (attempt != generation) return@resolveAuthorized PlaybackResolutionResult.Failure(PlaybackResolutionError.SOURCE_UNAVAILABLE)
            VodPlaybackScreen.Resolving(info(true)).also { state = it; progress(it) }
            resolver.resolve(movie.connectionId, movie.details)
        }
        return when (result) {
            // A null result closes the presenter only if this attempt is still current. State is
            // then null, so the caller receives null.
            null -> { if (attempt == generation) close(); state }
            is PlaybackResolutionResult.Success -> if (attempt == generation) {
                // The resolved source is published only for the current attempt, together with the
                // Preparing screen.
                source = result.source; VodPlaybackScreen.Preparing(info(true), attempt).also { state = it; progress(it) }
            } else state
            is PlaybackResolutionResult.Failure -> if (attempt == generation) {
                VodPlaybackScreen.Failure(info(true), result.error.message, attempt).also { state = it; progress(it) }
            } else state
        }
    }

    // Reuses the current overlay visibility. Returns null when there is no screen to update.
    private fun updateInfo(): VodPlaybackScreen? = updateOverlay(state?.info?.overlayVisible ?: return null)
    private fun updateOverlay(visible: Boolean): VodPlaybackScreen? {
        val current = state ?: return null
        val info = info(visible)
        return when (current) {
            is VodPlaybackScreen.Resolving -> current.copy(info = info)
            is VodPlaybackScreen.Preparing -> current.copy(info = info)
            is VodPlaybackScreen.Buffering -> current.copy(info = info)
            is VodPlaybackScreen.Playing -> current.copy(info = info)
            is VodPlaybackScreen.Paused -> current.copy(info = info)
            is VodPlaybackScreen.Failure -> current.copy(info = info)
        }.also { state = it }
    }

    // Requires an open movie: calling it after close throws IllegalStateException from
    // checkNotNull. The year is turned into text, or left null when absent.
    private fun info(overlay: Boolean): VodPlaybackInfo = context.let { checkNotNull(it) }.let { VodPlaybackInfo(it.details.title, overlay, tracks, selector, it.details.year?.toString()) }
    private data class Context(val connectionId: ConnectionId, val details: VodMovieDetails)
}
