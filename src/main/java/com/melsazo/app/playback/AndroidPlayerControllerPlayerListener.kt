/*
 * Relays ExoPlayer callbacks to an AndroidPlayerController and drops those from any player other
 * than controller.exoPlayer. Most handlers also require an active media id and stale-check the
 * player, confirming its current state still matches the callback value and no error is pending,
 * before touching recovery, completion, capabilities or emitted PlayerSignal values. Telemetry
 * calls run before those stale checks. While recoveryEngine reports the recovery attempt as
 * recovering, an end or pause is not treated as a real completion or user pause. Errors are posted
 * to playerLoop so terminalFailure runs after the callback returns.
 */
package com.melsazo.app.playback

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import com.melsazo.app.shared.telemetry.TelemetryPlaybackResult

internal class AndroidPlayerControllerPlayerListener(
    private val player: ExoPlayer,
    private val controller: AndroidPlayerController,
) : Player.Listener {
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (player !== controller.exoPlayer) return
        // activeMediaId doubles as the attempt id, so a discontinuity for a different media item
        // is ignored.
        val attempt = controller.activeMediaId ?: return
        if (newPosition.mediaItem?.mediaId != attempt) return
        // Only seeks matter here; clearing naturalEndAttempt keeps a seek away from the end from
        // still counting as a natural end.
        if (
            reason == Player.DISCONTINUITY_REASON_SEEK ||
            reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT
        ) {
            controller.naturalEndAttempt.value = null
            controller.completion.seek(newPosition.positionMs, player.isPlaying)
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Completion telemetry fires before the stale checks below, but not while a recovery
        // attempt is in progress.
        if (player === controller.exoPlayer && controller.activeMediaId != null && player.currentMediaItem?.mediaId == controller.activeMediaId) {
            if (
                state == Player.STATE_ENDED &&
                controller.recoveryAttempt?.let(controller.recoveryEngine::isRecovering) != true
            ) {
                controller.telemetry.ended(TelemetryPlaybackResult.Completed)
            }
        }
        // Stale callback guard: if the player has already moved to another state or holds an
        // error, this state is not acted on.
        if (
            player !== controller.exoPlayer ||
            controller.activeMediaId == null ||
            player.playbackState != state ||
            player.playerError != null
        ) {
            return
        }
        if (state == Player.STATE_READY) controller.onRecoveryReady(player)
        // An end during recovery is marked recovered and shown as Paused; returning skips the
        // natural-end and progress handling below.
        if (
            state == Player.STATE_ENDED &&
            controller.recoveryAttempt?.let(controller.recoveryEngine::isRecovering) == true
        ) {
            controller.recoveryAttempt?.let(controller.recoveryEngine::recovered)
            controller.publishRecoveryState()
            controller.emit(PlayerSignal.Paused)
            return
        }
        // Set to the snapshot's attempt only for ENDED, no error and a position completion
        // accepts; every other state, or a null snapshot, clears it to null.
        controller.naturalEndAttempt.value =
            controller.currentPositionSnapshot()
                ?.takeIf {
                    state == Player.STATE_ENDED &&
                        player.playerError == null &&
                        controller.completion.accepts(it.positionMs)
                }?.attempt
        controller.capabilities.refresh()
        controller.debugPlayerState("callback=onPlaybackStateChanged value=$state", player)
        // BUFFERING emits Buffering, READY emits Playing or Paused from isPlaying, ENDED reports
        // progress with reason Ended, and IDLE emits nothing.
        when (state) {
            Player.STATE_READY -> {
                controller.emit(if (player.isPlaying) PlayerSignal.Playing else PlayerSignal.Paused)
            }
            Player.STATE_BUFFERING -> controller.emit(PlayerSignal.Buffering)
            Player.STATE_ENDED ->
                controller.currentPositionSnapshot()?.let {
                    controller.progressCallback?.invoke(it, PlayerProgressReason.Ended)
                }
            else -> {}
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playing telemetry is recorded even when the checks below later discard this callback.
        if (player === controller.exoPlayer && controller.activeMediaId != null && (player.currentMediaItem?.mediaId ?: null) == controller.activeMediaId) {
            controller.telemetry.playing(isPlaying)
        }
        // Same stale guard as for state changes, comparing isPlaying instead of playbackState.
        if (
            player !== controller.exoPlayer ||
            controller.activeMediaId == null ||
            player.isPlaying != isPlaying ||
            player.playerError != null
        ) {
            return
        }
        if (isPlaying) controller.onRecoveryReady(player)
        if (isPlaying && controller.activeMediaId != null && player.currentMediaItem?.mediaId == controller.activeMediaId) {
            controller.completion.playing()
        }
        controller.debugPlayerState("callback=onIsPlayingChanged value=$isPlaying", player)
        controller.emit(if (isPlaying) PlayerSignal.Playing else PlayerSignal.Paused)
        if (!isPlaying &&
            controller.recoveryAttempt?.let(controller.recoveryEngine::isRecovering) == true
        ) {
            // A pause while recovering is not reported as a user pause.
            return
        }
        // Only a pause with playWhenReady false while READY reports Paused progress; a buffering
        // stall or an end also sets isPlaying false but has a different state, so it is skipped.
        if (!isPlaying && player.playbackState == Player.STATE_READY && !player.playWhenReady) {
            controller.currentPositionSnapshot()?.let {
                controller.progressCallback?.invoke(it, PlayerProgressReason.Paused)
            }
        }
    }

    override fun onRenderedFirstFrame() {
        controller.debugPlayerState("callback=onRenderedFirstFrame state_unchanged", player)
    }

    override fun onPlayerError(error: PlaybackException) {
        if (player === controller.exoPlayer && controller.activeMediaId != null && player.currentMediaItem?.mediaId == controller.activeMediaId) {
            controller.telemetry.ended(TelemetryPlaybackResult.Error)
        }
        // Only the error still held by the current player is handled, so an older error delivered
        // late does nothing.
        if (player !== controller.exoPlayer || player.playerError !== error) return
        controller.naturalEndAttempt.value = null
        if (controller.activeMediaId != null && player.currentMediaItem?.mediaId == controller.activeMediaId) {
            controller.diagnostics.event("playback_error") {
                "attempt=${controller.activeAttempt} code=${error.errorCode}"
            }
        }
        val attempt = controller.activeMediaId ?: return
        // attempt is captured now, so terminalFailure gets the media id that was active when the
        // error was delivered, even if it has changed by the time the posted task runs.
        controller.playerLoop.post { controller.terminalFailure(player, error, attempt) }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Publishing only when tracks equal currentTracks drops a callback already overtaken by a
        // newer track change.
        if (
            player !== controller.exoPlayer ||
            player.playerError != null ||
            tracks != player.currentTracks
        ) {
            return
        }
        controller.publishTracks(tracks)
    }
    /**
     * This player parameter shadows the field; the batched event's player is what gets compared
     * with controller.exoPlayer.
     */
    override fun onEvents(player: Player, events: Player.Events) {
        if (player !== controller.exoPlayer || controller.activeMediaId == null || player.playerError != null) return
        // VOD checkpoints are saved only outside recovery, so a recovering player's position does
        // not overwrite the last checkpoint.
        if (controller.recoveryAttempt?.let(controller.recoveryEngine::isRecovering) != true) {
            controller.rememberVodCheckpoint(player)
        }
        if (events.containsAny(Player.EVENT_TRACKS_CHANGED, Player.EVENT_AVAILABLE_COMMANDS_CHANGED)) {
            // Skipped when capabilities has no state yet; otherwise languages and quality are
            // updated for the attempt that capabilities holds.
            controller.capabilities.state.value?.attempt?.let { attempt ->
                controller.updatePreferredLanguages(attempt)
                controller.refreshVideoQuality(attempt, player)
            }
        }
        if (events.containsAny(
                Player.EVENT_AVAILABLE_COMMANDS_CHANGED,
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_TRACKS_CHANGED,
                Player.EVENT_TRACK_SELECTION_PARAMETERS_CHANGED,
                Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                Player.EVENT_PLAYBACK_STATE_CHANGED,
            )
        ) {
            controller.capabilities.refresh()
        }
    }
}
