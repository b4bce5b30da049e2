/*
 * Runs on-demand video playback on TV. A composable hosts a Media3 PlayerView inside Compose and
 * hands it to the player controller. It prepares playback once both a preparing attempt and a
 * source exist, and reports the position every 15 seconds while playing. It also draws a cinematic
 * overlay whose commands go to the caller's callbacks. Pure helpers turn positions, phases,
 * selectors and key presses into progress fractions, time labels, control order, back behavior,
 * key routing and accelerating seek steps.
 */
package com.melsazo.app

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.playback.PlayerProgressReason
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import kotlinx.coroutines.delay

private const val OnDemandProgressRefreshMs = 500L

/**
 * Base seek distance. Accelerated steps in nextOnDemandSeekStep never go below it, because they
 * take maxOf this value and 30 or 60 seconds.
 */
const val OnDemandSeekStepMs = 10_000L

/**
 * Largest gap between two same-direction seek inputs for the second one to count as consecutive
 * and grow the step.
 */
const val OnDemandSeekAccelerationWindowMs = 500L

@Composable
internal fun ForgeOnDemandPlayerScreen(
    ui: OnDemandPlayerUi,
    source: PlaybackSource?,
    controller: AndroidPlayerController,
    autoHide: OverlayAutoHideController,
    initialPositionMs: Long,
    state: (Long, PlayerSignal) -> Unit,
    tracks: (Long, PlaybackTracks) -> Unit,
    progress: ((PlayerPositionSnapshot, PlayerProgressReason) -> Unit)?,
    periodicProgress: ((PlayerPositionSnapshot) -> Unit)?,
    back: () -> Unit,
    retry: () -> Unit,
    showOverlay: () -> Unit,
    hideOverlay: () -> Unit,
    previousEpisode: (() -> Unit)? = null,
    nextEpisode: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    series: Boolean = false,
    previousEpisodeInfo: SeriesEpisode? = null,
    nextEpisodeInfo: SeriesEpisode? = null,
    currentEpisodeInfo: SeriesEpisode? = null,
    playerPreferences: PlayerPreferencesRepository? = null,
    autoplayEpisodeId: SeriesEpisodeId? = null,
    playAutoplayEpisode: (SeriesEpisodeId) -> Unit = {},
) {
    // rememberUpdatedState lets the overlay's setControlsVisible lambda call the newest show and
    // hide callbacks, even if that lambda was captured during an earlier composition.
    val latestShowOverlay by rememberUpdatedState(showOverlay)
    val latestHideOverlay by rememberUpdatedState(hideOverlay)
    // Survives recomposition. The phase effect below writes the current phase into it each time it
    // restarts.
    val phaseLog = remember { OnDemandPhaseLog() }

    val preparingAttempt = ui.preparingAttempt
    // Keyed on the attempt and the source, so a new attempt or a different source runs prepareAt
    // again. If either is null, nothing is prepared. A missing progress callback is replaced by a
    // no-op.
    LaunchedEffect(preparingAttempt, source) {
        val attempt = preparingAttempt ?: return@LaunchedEffect
        val preparingSource = source ?: return@LaunchedEffect
        controller.prepareAt(preparingSource, attempt, initialPositionMs, state, tracks, progress ?: { _, _ -> })
    }

    val latestPeriodicProgress by rememberUpdatedState(periodicProgress)
    // A change of phase or attempt cancels the running loop and starts a new one. The first report
    // arrives 15 seconds after entering Playing. A tick is skipped when the callback or the
    // snapshot is null.
    LaunchedEffect(ui.phase, ui.attempt) {
        phaseLog.phase = ui.phase
        // Report the playback position periodically while playing.
        while (ui.phase == OnDemandPlaybackPhase.Playing) {
            delay(15_000)
            val reportProgress = latestPeriodicProgress ?: continue
            val snapshot = controller.currentPositionSnapshot() ?: continue
            reportProgress(snapshot)
        }
    }

    // Runs autoHide.cancel() when first composed and again whenever a different auto-hide
    // controller instance is passed in.
    LaunchedEffect(autoHide) {
        autoHide.cancel()
    }

    Box(modifier.fillMaxSize().background(Color.Black)) {
        // The PlayerView has its built-in controls off and cannot take focus, so key handling
        // stays with the Compose overlay. update re-attaches the view to the controller on
        // recomposition, and onRelease detaches it.
        AndroidView(
            factory = { context: Context ->
                val view = PlayerView(context).apply {
                    useController = false
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
                controller.attach(view)
                view
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { controller.detach(it) },
            update = {
                it.isFocusable = false
                it.isFocusableInTouchMode = false
                controller.attach(it)
            },
        )
        // The overlay gets the derived cinematic state. Its route commands map onto the callbacks.
        // Previous and next do nothing when their callback is null, and any other command is
        // ignored here.
        CinematicPlaybackOverlay(
            content = onDemandCinematicState(
                ui = ui,
                series = series,
                previous = previousEpisodeInfo,
                next = nextEpisodeInfo,
                previousAvailable = previousEpisode != null,
                nextAvailable = nextEpisode != null,
                current = currentEpisodeInfo,
            ),
            source = source,
            attemptNumber = ui.attempt,
            controller = controller,
            preferences = playerPreferences,
            controlsVisible = ui.overlayVisible,
            setControlsVisible = { visible ->
                if (visible) latestShowOverlay() else latestHideOverlay()
            },
            onRouteCommand = { command ->
                when (command) {
                    CinematicCommand.Exit -> back()
                    CinematicCommand.Retry -> retry()
                    CinematicCommand.PreviousEpisode -> previousEpisode?.invoke()
                    CinematicCommand.NextEpisode -> nextEpisode?.invoke()
                    else -> Unit
                }
            },
            autoplayEpisodeId = autoplayEpisodeId,
            playAutoplayEpisode = playAutoplayEpisode,
        )
    }
}

/**
 * playbackActionAvailable becomes true once ui.attempt is non-null.
 */
internal fun onDemandInitialFocusTrigger(ui: OnDemandPlayerUi) = OnDemandInitialFocusTrigger(
    overlayVisible = ui.overlayVisible,
    selector = ui.selector,
    playbackActionAvailable = ui.attempt != null,
)

/**
 * For example, 30_000 of 120_000 gives 0.25. A value past the duration clamps to 1, and a null,
 * zero or negative duration gives 0.
 */
internal fun onDemandProgressFraction(valueMs: Long, durationMs: Long?): Float {
    val duration = durationMs?.takeIf { it > 0L } ?: return 0f
    return (valueMs.coerceIn(0L, duration).toDouble() / duration.toDouble()).toFloat()
}

/**
 * For example, 3_725_000 ms is 3725 s and prints as 1:02:05, while 65_000 prints as 1:05. Minutes
 * are padded only when hours are shown. A null or negative value gives "--:--".
 */
internal fun formatOnDemandTime(valueMs: Long?): String {
    val totalSeconds = valueMs
        ?.takeIf { it >= 0L }
        ?.div(1_000L)
        ?: return "--:--"
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return buildString {
        if (hours > 0L) {
            append(hours)
            append(':')
            append(minutes.toString().padStart(2, '0'))
        } else {
            append(minutes)
        }
        append(':')
        append(seconds.toString().padStart(2, '0'))
    }
}

/**
 * Controls come in a fixed left-to-right order. The episode buttons appear at the ends only when
 * that episode exists, so indexes shift with availability.
 */
internal fun onDemandControls(
    hasPreviousEpisode: Boolean,
    hasNextEpisode: Boolean,
): List<OnDemandControl> = buildList {
    if (hasPreviousEpisode) add(OnDemandControl.PreviousEpisode)
    add(OnDemandControl.Audio)
    add(OnDemandControl.PlayPause)
    add(OnDemandControl.Subtitles)
    if (hasNextEpisode) add(OnDemandControl.NextEpisode)
}

/**
 * Only Playing offers Pause. The when lists every phase with no else, so a new phase will not
 * compile until it gets a label.
 */
internal fun onDemandPlayPauseLabel(phase: OnDemandPlaybackPhase): String = when (phase) {
    OnDemandPlaybackPhase.Playing -> "Pause"
    OnDemandPlaybackPhase.Resolving,
    OnDemandPlaybackPhase.Preparing,
    OnDemandPlaybackPhase.Buffering,
    OnDemandPlaybackPhase.Paused,
    OnDemandPlaybackPhase.Failure,
    -> "Play"
}

/**
 * Back closes an open selector first, and it leaves the player only when no selector is showing.
 */
internal fun onDemandBackAction(selector: PlaybackSelector): OnDemandBackAction {
    return if (selector == PlaybackSelector.None) {
        OnDemandBackAction.ExitPlayer
    } else {
        OnDemandBackAction.CloseSelector
    }
}

/**
 * Left and Right seek only on key Down. Their other actions are consumed without seeking, and Up,
 * Down and Other are passed through to the caller.
 */
internal fun routeOnDemandProgressKey(
    key: OnDemandProgressKey,
    action: OnDemandProgressKeyAction,
): OnDemandProgressKeyRoute = when (key) {
    OnDemandProgressKey.Left -> if (action == OnDemandProgressKeyAction.Down) {
        OnDemandProgressKeyRoute.Seek(OnDemandSeekDirection.Backward)
    } else {
        OnDemandProgressKeyRoute.ConsumeWithoutSeek
    }

    OnDemandProgressKey.Right -> if (action == OnDemandProgressKeyAction.Down) {
        OnDemandProgressKeyRoute.Seek(OnDemandSeekDirection.Forward)
    } else {
        OnDemandProgressKeyRoute.ConsumeWithoutSeek
    }

    OnDemandProgressKey.Up,
    OnDemandProgressKey.Down,
    OnDemandProgressKey.Other,
    -> OnDemandProgressKeyRoute.PassThrough
}

/**
 * For example, with direction Forward, a first input at t=0 gives count 1 and 10 s. A second at
 * t=400 gives count 2 and 30 s, and a third at t=800 gives count 3 and 60 s. Further inputs stay
 * at 3. Switching direction, waiting more than the window, or passing a timestamp earlier than the
 * last one resets the count to 1. The magnitude is then multiplied by direction.sign.
 */
internal fun nextOnDemandSeekStep(
    previous: OnDemandSeekAcceleration,
    direction: OnDemandSeekDirection,
    inputAtMs: Long,
    accelerationWindowMs: Long = OnDemandSeekAccelerationWindowMs,
    baseStepMs: Long = OnDemandSeekStepMs,
): OnDemandSeekStep {
    val consecutiveInputs = if (
        previous.direction == direction &&
        inputAtMs >= previous.lastInputAtMs &&
        inputAtMs - previous.lastInputAtMs <= accelerationWindowMs
    ) {
        (previous.consecutiveInputs + 1).coerceAtMost(3)
    } else {
        1
    }
    val magnitudeMs = when (consecutiveInputs) {
        1 -> baseStepMs
        2 -> maxOf(baseStepMs, 30_000L)
        else -> maxOf(baseStepMs, 60_000L)
    }
    return OnDemandSeekStep(
        acceleration = OnDemandSeekAcceleration(direction, consecutiveInputs, inputAtMs),
        deltaMs = magnitudeMs * direction.sign,
    )
}

/**
 * Accepts a lazy message, but the body is empty, so the lambda is never invoked. The same holds
 * for debugPlayerFocus below.
 */
@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER") private fun debugPlayerState(message: () -> String) {
}

@Suppress("UnusedPrivateMember", "UNUSED_PARAMETER") private fun debugPlayerFocus(message: () -> String) {
}
