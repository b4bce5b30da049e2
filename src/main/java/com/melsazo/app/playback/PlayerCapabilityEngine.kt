/*
 * Tracks one playback attempt at a time and publishes what its player can currently do through a
 * StateFlow of PlayerCapabilities. begin installs the attempt with its player and liveness check,
 * end clears it, and attach swaps the view that receives picture scale and subtitle style. Each of
 * these, like each setter, finishes by calling refresh, which rebuilds the whole snapshot from the
 * Active record and live player queries. Commands carry the CapabilityAttempt they were issued for
 * and are refused unless it is the same instance as the active one and isCurrent still returns
 * true. When no attempt is current, the view is reset to Fit with no style and the state becomes
 * null.
 */
package com.melsazo.app.playback

import androidx.media3.common.C
import androidx.media3.common.Player
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PlayerCapabilityEngine {
    /**
     * Holds the single attempt whose commands are honoured; begin replaces it wholesale and end
     * clears it.
     */
    private var active: Active? = null
    private var presentation: PlaybackPresentation? = null
    private val mutableState = MutableStateFlow<PlayerCapabilities?>(null)
    /**
     * Null whenever no attempt is current; otherwise the latest snapshot built by refresh.
     */
    val state: StateFlow<PlayerCapabilities?> = mutableState.asStateFlow()

    fun begin(
        number: Long,
        kind: PlaybackKind,
        player: Player,
        initialSpeed: VodSpeed = VodSpeed.Normal,
        isCurrent: () -> Boolean
    ) {
        active = Active(CapabilityAttempt(number, kind), player, isCurrent).apply { speed = initialSpeed }
        // Pushes the stored speed now if the player allows it; otherwise applySpeedPending stays
        // set and each later refresh retries.
        applyInitialSpeed(active!!)
        refresh()
    }

    fun end() {
        active = null
        refresh()
    }

    fun attach(view: PlaybackPresentation?) {
        // Resets the outgoing view to Fit with embedded subtitle styling before dropping it, so it
        // keeps none of this attempt's settings.
        presentation?.apply(PictureScale.Fit, null)
        presentation = view
        refresh()
    }

    fun updateTracks(
        tracks: PlaybackTracks,
        subtitleKinds: Map<String, SubtitleKind>,
        subtitleMetadata: Map<String, SubtitleTrackMetadata> = emptyMap()
    ) {
        // Updates from a stale attempt are ignored rather than overwriting the current attempt's
        // track lists.
        active?.takeIf { it.isCurrent() }?.let {
            it.tracks = tracks
            it.subtitleKinds = subtitleKinds
            it.subtitleMetadata = subtitleMetadata
            refresh()
        }
    }

    fun refresh() {
        // An attempt whose isCurrent has turned false is treated like no attempt here, although
        // active itself is not cleared.
        val current = active?.takeIf { it.isCurrent() } ?: run {
            presentation?.apply(PictureScale.Fit, null)
            mutableState.value = null
            return
        }
        val player = current.player
        val vodAvailable = current.attempt.kind == PlaybackKind.Vod
        applyInitialSpeed(current)
        val canScale = presentation?.canScale == true
        val disabled = player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        // Custom styling needs a subtitle view, text tracks not disabled, and a selected subtitle
        // classified as Text; a selected Bitmap or Unknown track turns it off.
        val styleSupported = presentation?.hasSubtitles == true && !disabled &&
            current.tracks.subtitles.any { it.selected && current.subtitleKinds[it.id] == SubtitleKind.Text }
        // The stored style survives while unsupported, so it comes back once a text subtitle is
        // selected again.
        presentation?.apply(current.scale, current.style.takeIf { styleSupported })
        mutableState.value = PlayerCapabilities(
            attempt = current.attempt,
            canSeek = seekDuration(current) != null,
            jumps = current.jumps.takeIf { vodAvailable },
            speeds = if (vodAvailable && player.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) VodSpeed.entries else emptyList(),
            requestedSpeed = current.speed.takeIf { vodAvailable },
            effectiveSpeed = player.playbackParameters.speed.takeIf { vodAvailable },
            pictureScales = if (canScale) PictureScale.entries else emptyList(),
            pictureScale = current.scale.takeIf { canScale },
            tracks = current.tracks,
            canSelectTracks = player.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS) &&
                (current.tracks.audio.any { it.supported } || current.tracks.subtitles.isNotEmpty()),
            subtitlesEnabled = (!disabled).takeIf { current.tracks.subtitles.isNotEmpty() },
            subtitleKinds = current.subtitleKinds,
            subtitleMetadata = current.subtitleMetadata,
            canStyleSubtitles = styleSupported,
            effectiveSubtitleStyle = current.style.takeIf { styleSupported },
            ended = player.playbackState == Player.STATE_ENDED,
            canToggle = player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)
        )
    }

    fun setScale(attempt: CapabilityAttempt, scale: PictureScale): Boolean {
        val current = current(attempt) ?: return false
        if (presentation?.canScale != true) return false
        current.scale = scale; refresh(); return true
    }

    fun setSubtitleStyle(attempt: CapabilityAttempt, style: SubtitleTextStyle?): Boolean {
        val current = current(attempt) ?: return false
        // A non-null style is refused unless the last published state allowed styling; clearing
        // with null is accepted for any current attempt.
        if (style != null && state.value?.canStyleSubtitles != true) return false
        current.style = style; refresh(); return true
    }

    fun setSpeed(attempt: CapabilityAttempt, speed: VodSpeed): Boolean {
        val current = current(attempt)
        if (current == null || attempt.kind != PlaybackKind.Vod ||
            !current.player.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)
        ) return false
        current.speed = speed
        // An explicit choice cancels the pending initial speed so a later refresh does not reapply
        // it.
        current.applySpeedPending = false
        current.player.setPlaybackSpeed(speed.rate)
        refresh()
        return true
    }

    fun setJumps(attempt: CapabilityAttempt, jumps: VodJumps): Boolean {
        current(attempt) ?: return false
        if (attempt.kind != PlaybackKind.Vod) return false
        // current(attempt) has just confirmed that active is this attempt.
        active?.jumps = jumps
        refresh()
        return true
    }

    fun jump(attempt: CapabilityAttempt, forward: Boolean): PlayerPositionSnapshot? {
        val jumps = current(attempt)?.jumps ?: return null
        // Converts seconds to a signed millisecond delta, for example a backward jump of 10
        // seconds gives -10000.
        return seekBy(attempt, (if (forward) jumps.forward.seconds else -jumps.backward.seconds) * 1_000L)
    }

    fun seekBy(attempt: CapabilityAttempt, deltaMs: Long): PlayerPositionSnapshot? {
        val active = current(attempt) ?: return null
        val duration = seekDuration(active) ?: return null
        val player = active.player
        // A null target from onDemandSeekTarget skips the seek and returns no snapshot.
        val target = onDemandSeekTarget(player.currentPosition, duration, deltaMs) ?: return null
        player.seekTo(target)
        // Reports the requested target instead of re-reading currentPosition, with
        // bufferedPosition floored at zero.
        return PlayerPositionSnapshot(attempt.number, target, duration, player.bufferedPosition.coerceAtLeast(0L))
    }

    fun accepts(attempt: CapabilityAttempt): Boolean = current(attempt) != null
    fun acceptsTrackCommand(attempt: CapabilityAttempt): Boolean =
        current(attempt)?.player?.isCommandAvailable(Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS) == true

    private fun current(attempt: CapabilityAttempt): Active? {
        // Identity comparison, so a different CapabilityAttempt instance with equal fields is
        // still refused.
        val active = active?.takeIf { it.attempt === attempt } ?: return null
        if (active.isCurrent()) return active
        // A stale attempt triggers refresh so the published state drops to null before the caller
        // is refused.
        refresh()
        return null
    }

    private fun seekDuration(current: Active): Long? {
        val player = current.player
        if (current.attempt.kind != PlaybackKind.Vod ||
            !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) ||
            !player.isCurrentMediaItemSeekable
        ) return null
        // An unknown or non-positive duration, such as the negative C.TIME_UNSET, disables
        // seeking.
        return player.duration.takeIf { it > 0 }
    }

    private fun applyInitialSpeed(current: Active) {
        val player = current.player
        // The flag is cleared only once the command is available, so a player without it defers
        // the speed instead of losing it.
        if (!current.applySpeedPending || !player.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH)) return
        current.applySpeedPending = false
        if (player.playbackParameters.speed != current.speed.rate) player.setPlaybackSpeed(current.speed.rate)
    }

    /**
     * Mutable per-attempt settings; each begin starts from these defaults apart from the given
     * initial speed.
     */
    private class Active(
        val attempt: CapabilityAttempt,
        val player: Player,
        val isCurrent: () -> Boolean
    ) {
        var style: SubtitleTextStyle? = null
        var scale: PictureScale = PictureScale.Fit
        var speed: VodSpeed = VodSpeed.Normal
        var applySpeedPending = true
        var jumps = VodJumps()
        var tracks: PlaybackTracks = PlaybackTracks()
        var subtitleKinds: Map<String, SubtitleKind> = emptyMap()
        var subtitleMetadata: Map<String, SubtitleTrackMetadata> = emptyMap()
    }
}
