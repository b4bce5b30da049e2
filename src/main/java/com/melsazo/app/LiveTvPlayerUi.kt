/*
 * Draws the live TV playback screen with Compose: a full-screen media3 PlayerView that an
 * AndroidPlayerController attaches to, an optional overlay with channel info and controls, and an
 * audio or subtitle track selector above that. The PlaybackScreen passed in drives everything: its
 * type gives the phase, a Preparing attempt triggers controller.prepare, and its overlay and
 * selector flags decide what is drawn, where focus goes and whether the OverlayAutoHideController
 * timer runs. Remote keys reach handlePlayerKey from the player view's key listener or, while the
 * overlay shows, from the overlay's preview key handler, and both go through routePlaybackInput.
 * User actions go upward through the callback parameters and are never applied to the screen state
 * here.
 */
package com.melsazo.app

import android.view.KeyEvent
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackInputAction
import com.melsazo.app.shared.presentation.playback.PlaybackInputEvent
import com.melsazo.app.shared.presentation.playback.PlaybackInputKey
import com.melsazo.app.shared.presentation.playback.PlaybackKeyRoute
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackSelector
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import com.melsazo.app.shared.presentation.playback.routePlaybackInput
import com.melsazo.app.shared.presentation.playback.shouldAutoHideOverlay
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Builds the ordered list of overlay controls: Audio, PlayPause, Subtitles and Guide in that
 * order, with Favorite appended last only when favoriteAvailable is true, so the list has either
 * four or five entries.
 */
fun liveTvPlayerControls(favoriteAvailable: Boolean): List<LiveTvPlayerControl> = buildList {
    add(LiveTvPlayerControl.Audio)
    add(LiveTvPlayerControl.PlayPause)
    add(LiveTvPlayerControl.Subtitles)
    add(LiveTvPlayerControl.Guide)
    if (favoriteAvailable) {
        add(LiveTvPlayerControl.Favorite)
    }
}

/**
 * The label names the action a press would take, so only the Playing phase reads "Pause" and every
 * other phase, including Buffering and Failure, reads "Play".
 */
fun liveTvPlayPauseLabel(phase: LiveTvPlayerPhase): String =
    if (phase == LiveTvPlayerPhase.Playing) "Pause" else "Play"

// Fraction of the programme already elapsed, clamped to 0..1; null for an empty or invalid range.
fun liveTvProgramProgress(nowMillis: Long, startMillis: Long, stopMillis: Long): Float? {
    // A zero-length or reversed range has no meaningful fraction, so it yields null and the
    // overlay then draws no progress bar at all.
    if (stopMillis <= startMillis) return null
    val start = startMillis.toDouble()
    val duration = stopMillis - start
    if (!duration.isFinite() || duration <= 0.0) return null
    // Example: start 1000, stop 5000, now 2000 gives 1000 / 4000 = 0.25; a now before the start
    // clamps to 0 and a now after the stop clamps to 1.
    return ((nowMillis - start) / duration).coerceIn(0.0, 1.0).toFloat()
}

/**
 * Back first dismisses an open audio or subtitle selector; only when no selector is open does it
 * ask to leave the player for the preview.
 */
fun liveTvPlayerBackAction(selector: PlaybackSelector): LiveTvPlayerBackAction =
    if (selector == PlaybackSelector.None) {
        LiveTvPlayerBackAction.ReturnToPreview
    } else {
        LiveTvPlayerBackAction.CloseSelector
    }

@Composable
internal fun ForgeLiveTvPlayerScreen(
    screen: PlaybackScreen,
    source: PlaybackSource?,
    controller: AndroidPlayerController,
    autoHide: OverlayAutoHideController,
    state: (Long, PlayerSignal) -> Unit,
    tracks: (Long, PlaybackTracks) -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    previousChannel: () -> Unit,
    nextChannel: () -> Unit,
    showOverlay: () -> Unit,
    hideOverlay: () -> Unit,
    audio: () -> Unit,
    subtitles: () -> Unit,
    closeSelector: () -> Unit,
    openGuide: () -> Unit,
    toggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both requesters belong to overlay buttons, so they are attached only while the overlay is
    // composed; the focus effect below waits a frame before using them.
    val backFocus = remember { FocusRequester() }
    val playPauseFocus = remember { FocusRequester() }
    // Holds the live PlayerView so focus can be handed back to it when the overlay hides;
    // onRelease clears it when that view goes away.
    val playerViewHolder = remember { mutableStateOf<PlayerView?>(null) }
    // These wrappers let long-running effects and timers call the newest callbacks without
    // restarting whenever the caller passes a fresh lambda.
    val latestHideOverlay by rememberUpdatedState(hideOverlay)
    val latestState by rememberUpdatedState(state)
    val latestTracks by rememberUpdatedState(tracks)
    // Non-null only while the screen is Preparing, so the prepare effect below fires once for each
    // new attempt number and not again when the screen moves on to Buffering or Playing.
    val attempt = (screen as? PlaybackScreen.Preparing)?.attempt
    val phase = liveTvPhase(screen)
    LaunchedEffect(attempt, source) {
        val current = attempt ?: return@LaunchedEffect
        val value = source ?: return@LaunchedEffect
        // Reads the state and tracks callbacks at the moment prepare runs; the prepare effect
        // restarts only if the attempt or the source changes, and does nothing while either is
        // null.
        controller.prepare(value, current, latestState, latestTracks)
    }
    // Keyed on attempt, overlay visibility, selector and phase, so any of these changing restarts
    // the auto-hide countdown or cancels it, depending on shouldAutoHideOverlay for the current
    // screen.
    LaunchedEffect(
        attemptOrNullForLiveTv(screen),
        screen.info.overlayVisible,
        screen.info.selector,
        phase,
    ) {
        if (screen.shouldAutoHideOverlay()) {
            // The lambda reads latestHideOverlay when the timer fires, so it calls whatever
            // hideOverlay was passed most recently.
            autoHide.restart { latestHideOverlay() }
        } else {
            autoHide.cancel()
        }
    }
    // Collecting the three inputs into one key means focus is moved only when one of them changes,
    // not on every recomposition.
    val focusTrigger = LiveTvInitialFocusTrigger(
        overlayVisible = screen.info.overlayVisible,
        selector = screen.info.selector,
        playbackActionAvailable = phase != LiveTvPlayerPhase.Resolving &&
            phase != LiveTvPlayerPhase.Failure,
    )
    LaunchedEffect(focusTrigger) {
        when {
            focusTrigger.overlayVisible &&
                focusTrigger.selector == PlaybackSelector.None -> {
                // Waits one frame so the overlay just made visible is laid out and its focus
                // requesters are attached before focus is requested.
                withFrameNanos {}
                // Play/pause gets focus when it can act; in Resolving and Failure it is disabled,
                // so focus goes to the back button instead.
                if (focusTrigger.playbackActionAvailable) {
                    playPauseFocus.requestFocus()
                } else {
                    backFocus.requestFocus()
                }
            }
            // With the overlay hidden the player view must hold focus, since only its key listener
            // receives remote keys then; an open selector with the overlay shown takes neither
            // branch.
            !focusTrigger.overlayVisible -> {
                playerViewHolder.value?.requestFocus()
            }
        }
    }

    Box(modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                PlayerView(context).apply {
                    // Turns off the PlayerView's built-in controls; playback controls come only
                    // from the Compose overlay.
                    useController = false
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    isFocusableInTouchMode = true
                    // This listener captures the screen from the first composition; update
                    // replaces it on each recomposition so key routing sees the current overlay
                    // state.
                    setOnKeyListener { _, keyCode, event ->
                        handlePlayerKey(
                            screen = screen,
                            autoHide = autoHide,
                            onPrevious = previousChannel,
                            onNext = nextChannel,
                            controller = controller,
                            onReveal = showOverlay,
                            keyCode = keyCode,
                            event = event,
                        )
                    }
                    controller.attach(this)
                    playerViewHolder.value = this
                    // Takes focus at creation so remote keys reach the player before any overlay
                    // is shown.
                    requestFocus()
                }
            },
            update = { view ->
                view.setOnKeyListener { _, keyCode, event ->
                    handlePlayerKey(
                        screen = screen,
                        autoHide = autoHide,
                        onPrevious = previousChannel,
                        onNext = nextChannel,
                        controller = controller,
                        onReveal = showOverlay,
                        keyCode = keyCode,
                        event = event,
                    )
                }
                view.isFocusable = !screen.info.overlayVisible
                controller.attach(view)
            },
            onRelease = { view ->
                controller.detach(view)
                if (playerViewHolder.value == view) playerViewHolder.value = null
            },
        )
        // The overlay sits above the video inside the same Box, so it covers the player only while
        // overlayVisible is true.
        if (screen.info.overlayVisible) {
            LiveTvPlayerOverlay(
                screen = screen,
                phase = phase,
                backFocus = backFocus,
                playPauseFocus = playPauseFocus,
                onInteraction = { resetAutoHide(screen, autoHide) { latestHideOverlay() } },
                onBack = back,
                onRetry = retry,
                onTogglePlayback = controller::toggle,
                onAudio = { autoHide.cancel(); audio() },
                onSubtitles = { autoHide.cancel(); subtitles() },
                onOpenGuide = { autoHide.cancel(); openGuide() },
                onToggleFavorite = {
                    toggleFavorite()
                    resetAutoHide(screen, autoHide) { latestHideOverlay() }
                },
                onGlobalKey = { keyCode, event ->
                    handlePlayerKey(
                        screen = screen,
                        autoHide = autoHide,
                        onPrevious = previousChannel,
                        onNext = nextChannel,
                        controller = controller,
                        onReveal = showOverlay,
                        keyCode = keyCode,
                        event = event,
                    )
                },
            )
        }
        // The selector is drawn last, above both video and overlay; each choice applies to the
        // controller and then closes the selector.
        when (screen.info.selector) {
            PlaybackSelector.Audio -> ForgeTvTrackSelector(
                title = "Audio",
                tracks = screen.info.tracks.audio,
                allowOff = true,
                onDefault = { controller.selectAudio(null); closeSelector() },
                onOff = { controller.selectAudio(null); closeSelector() },
                onTrack = { controller.selectAudio(it.id); closeSelector() },
                onClose = closeSelector,
            )
            PlaybackSelector.Subtitles -> ForgeTvTrackSelector(
                title = "Subtitles",
                tracks = screen.info.tracks.subtitles,
                allowOff = true,
                onDefault = { controller.selectSubtitles(null); closeSelector() },
                onOff = { controller.subtitlesDisabled(); closeSelector() },
                onTrack = { controller.selectSubtitles(it.id); closeSelector() },
                onClose = closeSelector,
            )
            PlaybackSelector.None -> Unit
        }
    }
}

/**
 * Same decision as the auto-hide effect, used after an interaction: restart the countdown when the
 * screen allows auto-hide, otherwise make sure no timer is pending.
 */
private fun resetAutoHide(
    screen: PlaybackScreen,
    autoHide: OverlayAutoHideController,
    hideOverlay: () -> Unit,
) {
    if (screen.shouldAutoHideOverlay()) {
        autoHide.restart(hideOverlay)
    } else {
        autoHide.cancel()
    }
}

/**
 * Cancels any pending hide before revealing, so a countdown started earlier cannot hide the
 * overlay just shown; the auto-hide effect then restarts the countdown once overlayVisible
 * changes.
 */
private fun showOverlayForInteraction(
    autoHide: OverlayAutoHideController,
    onRevealOverlay: () -> Unit,
) {
    autoHide.cancel()
    onRevealOverlay()
}

/**
 * Shared by the player view's key listener and the overlay's global key hook; returning true
 * consumes the key, false lets Android deliver it elsewhere.
 */
private fun handlePlayerKey(
    screen: PlaybackScreen,
    autoHide: OverlayAutoHideController,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    controller: AndroidPlayerController,
    onReveal: () -> Unit,
    keyCode: Int,
    event: KeyEvent,
): Boolean {
    val result = routePlaybackInput(
        PlaybackInputEvent(
            key = keyCode.toLiveTvPlaybackInputKey(),
            action = if (event.action == KeyEvent.ACTION_DOWN) {
                PlaybackInputAction.Down
            } else {
                PlaybackInputAction.Up
            },
            repeatCount = event.repeatCount,
        ),
        overlayVisible = screen.info.overlayVisible,
    )
    return when (result) {
        PlaybackKeyRoute.ShowOverlay -> {
            showOverlayForInteraction(autoHide, onReveal)
            true
        }
        // Channel changes cancel the hide timer, and the overlay-visible state stays as the caller
        // sets it.
        PlaybackKeyRoute.PreviousChannel -> {
            autoHide.cancel()
            onPrevious()
            true
        }
        PlaybackKeyRoute.NextChannel -> {
            autoHide.cancel()
            onNext()
            true
        }
        PlaybackKeyRoute.TogglePlaybackAndShowOverlay -> {
            // The player is toggled first, then the overlay is revealed so the new play or pause
            // state is on screen.
            controller.toggle()
            showOverlayForInteraction(autoHide, onReveal)
            true
        }
        PlaybackKeyRoute.ConsumeWithoutAction -> true
        // Only PassThrough leaves the key unconsumed, so it can reach focus navigation or other
        // handlers.
        PlaybackKeyRoute.PassThrough -> false
    }
}

/**
 * Draws the bottom-aligned info and controls panel over the video; it reports key presses and
 * clicks through its callbacks and keeps only a clock value for the progress bar.
 */
@Composable
private fun LiveTvPlayerOverlay(
    screen: PlaybackScreen,
    phase: LiveTvPlayerPhase,
    backFocus: FocusRequester,
    playPauseFocus: FocusRequester,
    onInteraction: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onTogglePlayback: () -> Unit,
    onAudio: () -> Unit,
    onSubtitles: () -> Unit,
    onOpenGuide: () -> Unit,
    onToggleFavorite: () -> Unit,
    onGlobalKey: (Int, KeyEvent) -> Boolean,
) {
    val info = screen.info
    val nowStart = info.epg?.now?.startMillis
    val nowStop = info.epg?.now?.stopMillis
    // Keyed on the current programme's bounds, so a new programme starts from a fresh wall-clock
    // reading instead of a stale one.
    val nowMillis = remember(nowStart, nowStop) {
        mutableLongStateOf(System.currentTimeMillis())
    }
    LaunchedEffect(nowStart, nowStop) {
        // Ticks the clock while the overlay is composed; the loop ends when the overlay leaves
        // composition or the programme bounds change.
        while (isActive) {
            nowMillis.longValue = System.currentTimeMillis()
            delay(LiveProgramClockRefreshMs)
        }
    }
    // Null when there is no EPG entry for now or its range is invalid; either way no bar is drawn.
    val progress = info.epg?.now?.let { program ->
        liveTvProgramProgress(
            nowMillis = nowMillis.longValue,
            startMillis = program.startMillis,
            stopMillis = program.stopMillis,
        )
    }
    // Playing has no status text so nothing is shown; every other phase shows a short label beside
    // the channel name.
    val statusText = when (phase) {
        LiveTvPlayerPhase.Resolving -> "Resolving stream…"
        LiveTvPlayerPhase.Preparing -> "Loading…"
        LiveTvPlayerPhase.Buffering -> "Buffering…"
        LiveTvPlayerPhase.Paused -> "Paused"
        LiveTvPlayerPhase.Failure -> "Playback error"
        LiveTvPlayerPhase.Playing -> null
    }
    val controlsEnabled = phase != LiveTvPlayerPhase.Resolving &&
        phase != LiveTvPlayerPhase.Failure
    // Only play/pause gets a focus requester so the focus effect can target it; every control
    // sends Up focus to the back button.
    fun controlModifier(control: LiveTvPlayerControl): Modifier =
        Modifier
            .then(
                if (control == LiveTvPlayerControl.PlayPause) {
                    Modifier.focusRequester(playPauseFocus)
                } else {
                    Modifier
                },
            )
            .focusProperties { up = backFocus }
    // Falls back to the list position when the channel has no number; with position 3 of 40 and no
    // number the tile shows "3" and the label reads "3 of 40".
    val numericLabel = info.channelNumber?.toString() ?: info.position.toString()
    val positionLabel = if (info.channelNumber == null) {
        "${info.position} of ${info.total}"
    } else {
        "Channel ${info.channelNumber}"
    }
    // The gradient runs from transparent at the top to almost opaque dark at the bottom, behind
    // the text and controls.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color(0x220B1018),
                        Color(0xF20B1018),
                    ),
                ),
            )
            .onPreviewKeyEvent { event ->
                if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) onInteraction()
                val keyCode = event.nativeKeyEvent.keyCode
                // Media and channel keys are handled here because the player view is unfocusable
                // while the overlay shows; all other keys return false so buttons get D-pad and
                // select.
                if (keyCode in listOf(
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                        KeyEvent.KEYCODE_MEDIA_PLAY,
                        KeyEvent.KEYCODE_MEDIA_PAUSE,
                        KeyEvent.KEYCODE_CHANNEL_UP,
                        KeyEvent.KEYCODE_CHANNEL_DOWN,
                    )
                ) {
                    onGlobalKey(keyCode, event.nativeKeyEvent)
                } else {
                    false
                }
            },
        contentAlignment = Alignment.BottomStart,
    ) {
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(horizontal = 40.dp, vertical = 24.dp),
        ) {
            // Pressing Down from the back button lands on play/pause, matching Up from the
            // controls row.
            ForgeTvBackButton(
                onClick = onBack,
                modifier = Modifier
                    .focusRequester(backFocus)
                    .focusProperties { down = playPauseFocus },
            )
        }
        // focusGroup keeps D-pad movement grouped within the info and controls column.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp, vertical = 24.dp)
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // Identity block.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the logo when logoUrl is set, with the number or position label as its
                // fallback text.
                ForgeLiveTvChannelIdentityTile(
                    logoUrl = info.logoUrl,
                    fallbackText = numericLabel,
                    fallbackFontSize = 17.sp,
                    modifier = Modifier.size(56.dp),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        "LIVE TV",
                        color = ForgeTvColors.accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        info.channelName,
                        color = ForgeTvColors.textPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        positionLabel,
                        color = ForgeTvColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // Playback status.
                statusText?.let {
                    Text(it, color = ForgeTvColors.accent, fontSize = 12.sp)
                }
            }
            // Programme information.
            val now = info.epg?.now
            // Without a current programme only a placeholder line is shown, and the progress bar
            // is skipped too.
            if (now != null) {
                Text(
                    "NOW",
                    color = ForgeTvColors.accent,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        now.title,
                        color = ForgeTvColors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${formatTime(now.startMillis)}–${formatTime(now.stopMillis)}",
                        color = ForgeTvColors.textSecondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
                progress?.let { LiveProgramProgressBar(it) }
            } else {
                Text(
                    "Programme information unavailable",
                    color = ForgeTvColors.textMuted,
                    fontSize = 13.sp,
                )
            }
            // The NEXT row appears only when the EPG data has a following programme, independent
            // of whether NOW exists.
            info.epg?.next?.let { upcoming ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "NEXT  ${upcoming.title}",
                        color = ForgeTvColors.textSecondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        "${formatTime(upcoming.startMillis)}–${formatTime(upcoming.stopMillis)}",
                        color = ForgeTvColors.textMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
            }
            // A preference message is shown in the danger colour on one line, when present.
            info.preferenceMessage?.let {
                Text(
                    it,
                    color = ForgeTvColors.danger,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            // Controls.
            if (phase == LiveTvPlayerPhase.Failure) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The cast holds because phase is Failure only when liveTvPhase saw a
                    // PlaybackScreen.Failure.
                    val failure = screen as PlaybackScreen.Failure
                    Text(
                        failure.message,
                        color = ForgeTvColors.danger,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    ForgeTvButton(
                        "Retry",
                        onRetry,
                        compact = true,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(
                    10.dp,
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Audio is enabled only if at least one audio track is marked supported, whatever
                // the phase.
                ForgeTvButton(
                    "Audio",
                    onAudio,
                    controlModifier(LiveTvPlayerControl.Audio),
                    info.tracks.audio.any { it.supported },
                    compact = true,
                )
                ForgeTvButton(
                    text = liveTvPlayPauseLabel(phase),
                    onClick = {
                        onTogglePlayback()
                        onInteraction()
                    },
                    modifier = controlModifier(LiveTvPlayerControl.PlayPause),
                    enabled = controlsEnabled,
                    compact = true,
                )
                // Subtitles, like Audio, is enabled only when some subtitle track is supported.
                ForgeTvButton(
                    "Subtitles",
                    onSubtitles,
                    controlModifier(LiveTvPlayerControl.Subtitles),
                    info.tracks.subtitles.any { it.supported },
                    compact = true,
                )
                ForgeTvButton(
                    "TV Guide",
                    onOpenGuide,
                    controlModifier(LiveTvPlayerControl.Guide),
                    compact = true,
                )
                // The heart is filled and tinted with the favorite colour when the channel is a
                // favorite, and the spoken description names the action a press would take.
                ForgeTvIconButton(
                    contentDescription = if (info.isFavorite) {
                        "Remove from favorites"
                    } else {
                        "Add to favorites"
                    },
                    onClick = onToggleFavorite,
                    modifier = controlModifier(LiveTvPlayerControl.Favorite),
                    tint = if (info.isFavorite) {
                        ForgeTvColors.favorite
                    } else {
                        ForgeTvColors.textPrimary
                    },
                ) { color ->
                    ForgeTvHeartIcon(
                        filled = info.isFavorite,
                        tint = color,
                    )
                }
            }
        }
    }
}

@Composable
private fun LiveProgramProgressBar(progress: Float) {
    // The canvas is 8 dp tall and a 3 dp bar is centred in it, so the bar's top sits at 2.5 dp.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp),
    ) {
        val barHeight = 3.dp.toPx()
        // A corner radius of half the bar height gives both bars fully rounded ends.
        val capRadius = CornerRadius(barHeight / 2f)
        val barTop = size.height / 2f - barHeight / 2f
        drawRoundRect(
            color = ForgeTvColors.borderStrong,
            topLeft = Offset(0f, barTop),
            size = Size(size.width, barHeight),
            cornerRadius = capRadius,
        )
        // The filled part is the width times the clamped progress; at 1000 px wide and 0.25
        // progress it covers 250 px from the left.
        drawRoundRect(
            color = ForgeTvColors.accent,
            topLeft = Offset(0f, barTop),
            size = Size(size.width * progress.coerceIn(0f, 1f), barHeight),
            cornerRadius = capRadius,
        )
    }
}

/**
 * Maps each PlaybackScreen type one-to-one onto a phase, so the overlay can branch on phase
 * without inspecting the screen type again.
 */
private fun liveTvPhase(screen: PlaybackScreen): LiveTvPlayerPhase = when (screen) {
    is PlaybackScreen.Resolving -> LiveTvPlayerPhase.Resolving
    is PlaybackScreen.Preparing -> LiveTvPlayerPhase.Preparing
    is PlaybackScreen.Buffering -> LiveTvPlayerPhase.Buffering
    is PlaybackScreen.Playing -> LiveTvPlayerPhase.Playing
    is PlaybackScreen.Paused -> LiveTvPlayerPhase.Paused
    is PlaybackScreen.Failure -> LiveTvPlayerPhase.Failure
}

/**
 * Gives the attempt for every screen but Resolving; as an effect key it restarts the auto-hide
 * countdown whenever a new attempt begins.
 */
private fun attemptOrNullForLiveTv(screen: PlaybackScreen): Long? = when (screen) {
    is PlaybackScreen.Resolving -> null
    is PlaybackScreen.Preparing -> screen.attempt
    is PlaybackScreen.Buffering -> screen.attempt
    is PlaybackScreen.Playing -> screen.attempt
    is PlaybackScreen.Paused -> screen.attempt
    is PlaybackScreen.Failure -> screen.attempt
}

/**
 * Folds Android key codes into the few keys the router knows: media play, pause and play-pause are
 * one key, the three select or enter codes are Center, and any four-way D-pad code is Direction.
 */
private fun Int.toLiveTvPlaybackInputKey(): PlaybackInputKey = when (this) {
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    KeyEvent.KEYCODE_MEDIA_PLAY,
    KeyEvent.KEYCODE_MEDIA_PAUSE,
        -> PlaybackInputKey.MediaPlayPause
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
        -> PlaybackInputKey.Center
    KeyEvent.KEYCODE_CHANNEL_UP -> PlaybackInputKey.ChannelUp
    KeyEvent.KEYCODE_CHANNEL_DOWN -> PlaybackInputKey.ChannelDown
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_DPAD_UP,
    KeyEvent.KEYCODE_DPAD_DOWN,
        -> PlaybackInputKey.Direction
    else -> PlaybackInputKey.Other
}

/**
 * Formats in the default locale's short time style and the device's default time zone.
 */
private fun formatTime(millis: Long): String =
    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis))

/**
 * How often the NOW programme progress bar re-reads the wall clock.
 */
private const val LiveProgramClockRefreshMs = 30_000L
