/*
 * Builds the on-screen player overlay by joining live state from an AndroidPlayerController with a
 * reducer-driven UI model, then hands the result to ForgeCinematicPlayerOverlay. Controller flows
 * for capabilities, video quality, recovery and natural end are collected and kept only when they
 * belong to the current source and attempt. From them it derives an effective capability map, a
 * status and the content of the top panel. Events from the overlay go through cinematicReduce, and
 * the resulting command becomes a controller call, a preference write or a route command. UI flags
 * are keyed on source and attempt number, so they reset with each new attempt, and number
 * formatting helpers render diagnostics.
 */
package com.melsazo.app

import android.os.SystemClock
import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.HdrTransfer
import com.melsazo.app.playback.PictureScale
import com.melsazo.app.playback.PlaybackDiagnosticsSnapshot
import com.melsazo.app.playback.ReconnectionState
import com.melsazo.app.playback.RecoveryEvent
import com.melsazo.app.playback.SubtitleKind
import com.melsazo.app.playback.SubtitleSelectionRequest
import com.melsazo.app.playback.VideoQualityCatalog
import com.melsazo.app.playback.VideoResolution
import com.melsazo.app.playback.recoverySecondsRemaining
import com.melsazo.app.settings.findActivity
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.preferences.player.AccountPlayerPreferences
import com.melsazo.app.shared.preferences.player.PictureMode
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Renders nothing when a source is present but not authorized for TV. Every flag remembered with
 * source and attemptNumber as keys, such as the overlay model, autoplay cancellation and countdown
 * flags, starts fresh for each attempt. Controller commands are issued only while
 * controller.acceptsPresentation(attempt, source) holds, so actions from a superseded attempt are
 * dropped.
 */
@Composable
internal fun CinematicPlaybackOverlay(
    content: CinematicPlayerState,
    source: PlaybackSource?,
    attemptNumber: Long?,
    controller: AndroidPlayerController,
    preferences: PlayerPreferencesRepository?,
    controlsVisible: Boolean,
    setControlsVisible: (Boolean) -> Unit,
    onRouteCommand: (CinematicCommand) -> Unit,
    logo: (@Composable () -> Unit)? = null,
    interceptKey: (KeyEvent) -> Boolean = { false },
    interceptBack: () -> Boolean = { false },
    focusEnabled: Boolean = true,
    autoplayEpisodeId: SeriesEpisodeId? = null,
    playAutoplayEpisode: (SeriesEpisodeId) -> Unit = {},
) {
    // Capabilities count only when their attempt number equals attemptNumber and the controller
    // still accepts that attempt for this source. Otherwise they are null, and everything derived
    // from them (attempt, tracks, speeds, quality) disappears instead of showing a previous
    // attempt's state.
    val capabilities = controller.capabilities.state.collectAsState().value
        ?.takeIf { attemptNumber != null && it.attempt.number == attemptNumber && source != null && controller.acceptsPresentation(it.attempt, source) }
    val attempt = capabilities?.attempt
    // Matched by identity, so quality state is used only when it was produced for this exact
    // attempt object.
    val qualityState = controller.videoQuality.collectAsState().value?.takeIf { it.attempt === attempt }
    val autoLabel = stringResource(R.string.cplayer_option_auto)
    // The first configured locale drives every number format in labels and diagnostics.
    val locale = LocalConfiguration.current.locales[0]
    // Labels are built only for a selectable catalog, and label i always describes
    // catalog.variants[i]; the Video Quality capability and its options rely on that index
    // alignment.
    val qualityLabels = if (qualityState?.catalog?.selectable == true) {
        videoQualityLabels(qualityState.catalog, locale)
    } else {
        emptyList()
    }
    if (source != null && !source.authorizedForTv()) return
    // Recovery state is shown only when the controller says it applies to this source and attempt
    // number; otherwise it is null and no recovery status or countdown appears.
    val recovery = controller.recovery.collectAsState().value
        .takeIf { controller.presentsRecovery(source, attemptNumber) }
    val recoveryRequest = (recovery as? ReconnectionState.RecoveryScheduled)?.request
        ?: (recovery as? ReconnectionState.Recovering)?.request
    val exhausted = recovery as? ReconnectionState.Exhausted
    // The countdown target is the scheduled reconnect time, or for an exhausted state the earliest
    // manual retry time; null means no countdown.
    val deadline = (recovery as? ReconnectionState.RecoveryScheduled)?.dueAtElapsedMs ?: exhausted?.manualRetryAtElapsedMs
    // The initial value is computed during composition, so the first frame already shows the right
    // count before the effect ticks.
    val remainingSeconds = remember(deadline) {
        mutableLongStateOf(recoverySecondsRemaining(deadline, SystemClock.elapsedRealtime()))
    }
    // Ticks so the displayed second changes on time. With 2,350 ms left it waits 350 ms, then
    // 1,000 ms per step, and it stops once the deadline reaches zero. A new deadline restarts the
    // loop.
    LaunchedEffect(deadline) {
        val endsAt = deadline ?: return@LaunchedEffect
        while (true) {
            val remainingMs = (endsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            remainingSeconds.longValue = recoverySecondsRemaining(endsAt, SystemClock.elapsedRealtime())
            if (remainingMs == 0L) break
            // Wake up on the next whole-second boundary.
            delay((remainingMs % 1_000L).takeIf { it != 0L } ?: 1_000L)
        }
    }
    // True only while the state is Recovered. The notice hides after 2.2 s, and any change of
    // recovery state recreates the flag.
    var recoveredVisible by remember(recovery) { mutableStateOf(recovery is ReconnectionState.Recovered) }
    LaunchedEffect(recovery) { if (recovery is ReconnectionState.Recovered) { delay(2_200); recoveredVisible = false } }
    var overlay by remember(source, attemptNumber) { mutableStateOf(CinematicOverlayUi()) }
    // Null while there is no repository or before the first device preferences arrive; the
    // picture-mode and subtitle-style actions are offered only once this is non-null.
    val prefs = remember(preferences) { preferences?.observeDevice() }?.collectAsState(null)?.value
    val coroutineScope = rememberCoroutineScope()
    // Reports how long buffering has lasted in coarse stages: 0, then 700 after 0.7 s, then 3,000
    // after 3 s in total. It resets whenever the attempt or status changes.
    var bufferingMs by remember(attempt, content.status) { mutableLongStateOf(0L) }
    LaunchedEffect(attempt, content.status) {
        if (content.status == CinematicPlaybackStatus.Buffering) { delay(700); bufferingMs = 700; delay(2_300); bufferingMs = 3_000 }
    }
    var timeline by remember(attempt) { mutableStateOf<CinematicTimelineInput?>(null) }
    // Anything that is not live counts as on-demand here, including episodes, and only on-demand
    // content samples a timeline.
    val vod = content.kind != CinematicPlayerKind.Live
    val episode = content.kind == CinematicPlayerKind.Episode
    // Samples the playback position into timeline. Any key change restarts sampling, such as
    // showing the controls, a status change, an up-next dismissal, a speed change or a new next
    // title.
    LaunchedEffect(
        attempt,
        controlsVisible,
        content.status,
        overlay.upNextDismissed,
        capabilities?.effectiveSpeed,
        content.episode?.nextTitle,
    ) {
        val activeAttempt = attempt
        val presentationSource = source
        if (activeAttempt == null || !vod || presentationSource == null) {
            return@LaunchedEffect
        }
        // For an episode with a pending next title, sampling continues with hidden controls so the
        // up-next card can appear near the end.
        val upNextSampling = episode &&
            content.episode?.nextTitle != null && !overlay.upNextDismissed
        if (!controlsVisible && !upNextSampling) return@LaunchedEffect
        // Polls every 500 ms while controls are visible. Otherwise it sleeps until 30 s before the
        // end, scaled by speed. Example: duration 600,000 and position 500,000 gives 70,000 ms, or
        // 35,000 ms at 2x, with a floor of 500 ms. The loop ends once that point is reached.
        while (controller.acceptsPresentation(activeAttempt, presentationSource)) {
            val position = controller.currentPositionSnapshot() ?: break
            timeline = CinematicTimelineInput(
                position.positionMs,
                position.durationMs,
                position.bufferedPositionMs,
            )
            // One sample is still taken while paused or buffering, so the timeline shows the
            // frozen position. The next status change restarts the loop.
            if (content.status != CinematicPlaybackStatus.Playing) break
            if (controlsVisible) delay(500) else {
                val duration = position.durationMs ?: break
                val untilPromotion = duration - position.positionMs - 30_000
                if (untilPromotion <= 0) break
                val speed = capabilities?.effectiveSpeed ?: 1f
                delay((untilPromotion / speed).toLong().coerceAtLeast(500))
            }
        }
    }
    val requested = capabilities?.requestedSpeed?.rate
    val effective = capabilities?.effectiveSpeed
    // Shows both rates when the player runs at a speed other than the one requested, otherwise
    // just the effective rate. The value is null until an effective speed is known.
    val speedText = when {
        effective == null -> null
        requested != null && requested != effective -> stringResource(R.string.cplayer_speed_requested_effective, cinematicSpeedLabel(requested), cinematicSpeedLabel(effective))
        else -> cinematicSpeedLabel(effective)
    }
    val subtitleLabels = subtitleLabels()
    val selectedSubtitle = capabilities?.tracks?.subtitles?.firstOrNull { it.selected }
    val pictureScale = capabilities?.pictureScale
    // Starts from the capabilities supplied with the content and adds or overrides entries from
    // live controller state; later assignments win.
    val effectiveCapabilities = content.capabilities.toMutableMap<CinematicAction, CinematicCapability>()
    // During scheduled or active recovery, after cancellation or after exhaustion, the content's
    // own Retry is dropped. Only an exhausted state with a manual retry time puts it back: Pending
    // while the countdown runs, Available once it reaches zero.
    if (recoveryRequest != null || recovery is ReconnectionState.Cancelled || exhausted != null) {
        effectiveCapabilities.remove(CinematicAction.Retry)
        if (exhausted?.manualRetryAtElapsedMs != null) {
            effectiveCapabilities[CinematicAction.Retry] = CinematicCapability(
                if (remainingSeconds.longValue == 0L) CinematicAvailability.Available else CinematicAvailability.Pending,
            )
        }
    }
    // Play/pause, seeking and quality choice are withdrawn once playback has ended, while audio
    // and subtitle choices stay available.
    if (capabilities?.canToggle == true && capabilities.ended.not()) effectiveCapabilities[CinematicAction.PlayPause] = CinematicCapability()
    if (capabilities?.canSeek == true && capabilities.ended.not()) {
        val jumps = capabilities.jumps
        // Labels use a minus sign character and the configured jump seconds; without jump settings
        // the actions appear with no value.
        effectiveCapabilities[CinematicAction.SeekBack] = CinematicCapability(value = jumps?.let { "−${it.backward.seconds} s" })
        effectiveCapabilities[CinematicAction.SeekForward] = CinematicCapability(value = jumps?.let { "+${it.forward.seconds} s" })
    }
    if (capabilities?.canSelectTracks == true && capabilities.ended.not() && qualityState?.catalog?.selectable == true) {
        // When no manual variant is chosen the index is -1, getOrNull yields null and the value
        // falls back to the Auto label.
        val index = qualityState.catalog.variants.indexOf(qualityState.manual)
        effectiveCapabilities[CinematicAction.VideoQuality] = CinematicCapability(
            selected = qualityState.manual != null,
            value = qualityLabels.getOrNull(index) ?: autoLabel,
        )
    }
    if (capabilities?.canSelectTracks == true) {
        // Audio is offered only if at least one track is playable; its value is the label of the
        // selected track, if any.
        if (capabilities.tracks.audio.any { it.supported }) {
            effectiveCapabilities[CinematicAction.Audio] = CinematicCapability(value = capabilities.tracks.audio.firstOrNull { it.selected }?.label)
        }
        if (capabilities.tracks.subtitles.isNotEmpty()) {
            effectiveCapabilities[CinematicAction.Subtitles] = CinematicCapability(selected = selectedSubtitle != null, value = selectedSubtitle?.let { subtitleLabels.identity(capabilities.subtitleMetadata[it.id], it.label) })
        }
    }
    // Picture mode needs both a known scale and loaded preferences, because a choice is persisted
    // to device preferences; it reads as selected for any scale other than Fit.
    pictureScale?.let {
        if (prefs != null) effectiveCapabilities[CinematicAction.PictureMode] = CinematicCapability(selected = it != PictureScale.Fit)
    }
    if (capabilities?.canStyleSubtitles == true && prefs != null) {
        effectiveCapabilities[CinematicAction.SubtitleStyle] = CinematicCapability(selected = capabilities.effectiveSubtitleStyle != null)
    }
    if (!capabilities?.speeds.isNullOrEmpty()) effectiveCapabilities[CinematicAction.Speed] = CinematicCapability(selected = effective != 1f, value = speedText)
    // Diagnostics appears whenever this attempt has capabilities, and Back is always offered.
    if (capabilities != null) effectiveCapabilities[CinematicAction.Diagnostics] = CinematicCapability()
    effectiveCapabilities[CinematicAction.Back] = CinematicCapability()
    // Must run after every other entry is set: Settings is offered only when at least one action
    // that belongs in settings for this content kind is present.
    if (cinematicSettingsEntries(content.kind).any(effectiveCapabilities::containsKey)) {
        effectiveCapabilities[CinematicAction.Settings] = CinematicCapability()
    }
    val effectiveCapabilityMap = effectiveCapabilities.toMap()
    // Status precedence: an active recovery request shows Retrying, exhaustion or cancellation
    // shows RecoverableError, and an ended player shows Ended unless the content already reports
    // RecoverableError; otherwise the content status is kept.
    val effectiveState = content.copy(
        status = when {
            recoveryRequest != null -> CinematicPlaybackStatus.Retrying
            exhausted != null || recovery is ReconnectionState.Cancelled -> CinematicPlaybackStatus.RecoverableError
            capabilities?.ended == true && content.status != CinematicPlaybackStatus.RecoverableError -> CinematicPlaybackStatus.Ended
            else -> content.status
        },
        timeline = timeline,
        capabilities = effectiveCapabilityMap,
        retryAttempt = recoveryRequest?.automaticAttempt,
        retryLimit = recoveryRequest?.automaticLimit,
        recoveryCountdown = remainingSeconds.longValue.takeIf { it > 0L },
        recoveryTitle = recoveryRequest?.let { stringResource(R.string.cplayer_recovery_title) }
            ?: exhausted?.failure?.takeIf { it.retryable }?.let { stringResource(R.string.cplayer_recovery_exhausted) }
            ?: (recovery as? ReconnectionState.Cancelled)?.let { stringResource(R.string.cplayer_recovery_cancelled) },
        recoveryNotice = stringResource(R.string.cplayer_recovery_recovered).takeIf { recoveredVisible },
        bufferingForMs = bufferingMs,
    )
    // Close a panel whose owning action is no longer offered.
    val normalizedOverlay = overlay.panels.top
        ?.let(::cinematicPanelOwner)
        ?.takeIf { it !in effectiveCapabilityMap }
        ?.let { overlay.copy(panels = CinematicPanelStack()) } ?: overlay
    // The closed-panel model is written back in an effect rather than during composition, while
    // this frame already uses normalizedOverlay.
    LaunchedEffect(overlay.panels, normalizedOverlay.panels) {
        if (overlay.panels != normalizedOverlay.panels) overlay = normalizedOverlay
    }
    // An ended episode takes over the screen with the up-next card: controls and panels are hidden
    // regardless of the caller's visibility flag.
    val episodeEnded = effectiveState.status == CinematicPlaybackStatus.Ended && episode
    var endedCardDismissed by remember(source, attemptNumber) { mutableStateOf(false) }
    // Dismissing the end card is tracked in endedCardDismissed, kept apart from
    // overlay.upNextDismissed, which records dismissal of the in-playback prompt.
    val presentedOverlay = if (episodeEnded) {
        normalizedOverlay.copy(
            controlsVisible = false,
            panels = CinematicPanelStack(),
            upNextDismissed = endedCardDismissed,
        )
    } else {
        normalizedOverlay.copy(controlsVisible = controlsVisible)
    }
    val activity = LocalContext.current.findActivity() as? LifecycleOwner
    val lifecycle = activity?.lifecycle
    var autoplayCancelled by remember(source, attemptNumber) { mutableStateOf(false) }
    // Autoplay counts down only when every condition holds: an episode with a next id, not
    // cancelled, the activity at least STARTED, the account's autoplay preference on, the natural
    // end reported for this attempt number, the episode ended and the up-next card actually on
    // screen.
    val countdown = if (episode && !autoplayCancelled && autoplayEpisodeId != null && source != null && attempt != null) {
        val connectionId = source.authorizedConnectionId()
        // key restarts the preference collection when the connection changes. Until the first
        // emission the default AccountPlayerPreferences value decides whether autoplay is on.
        val autoplayEnabled = key(connectionId) {
            val accountFlow = remember(preferences, connectionId) {
                if (connectionId != null && preferences != null) preferences.observeAccount(connectionId) else null
            }
            accountFlow?.collectAsState(AccountPlayerPreferences())?.value?.autoplayNextEpisode == true
        }
        val naturalEnd by controller.naturalEnd.collectAsState()
        val lifecycleState = lifecycle?.currentStateFlow?.collectAsState()?.value
        lifecycleState?.isAtLeast(Lifecycle.State.STARTED) == true && autoplayEnabled &&
            naturalEnd == attempt.number && episodeEnded &&
            cinematicLayer(effectiveState, presentedOverlay) == CinematicLayer.UpNext
    } else {
        false
    }
    // countdownStarted keeps the countdown to one run per source and attempt, even if countdown
    // later turns false and then true again.
    var countdownStarted by remember(source, attemptNumber) { mutableStateOf(false) }
    var playNextRequested by remember(source, attemptNumber) { mutableStateOf(false) }
    var remainingMs by remember(source, attemptNumber, autoplayEpisodeId, countdown) { mutableStateOf<Long?>(null) }
    val latestPlayAutoplay by rememberUpdatedState(playAutoplayEpisode)
    // The continue condition is re-read on every check, so pressing Next, dismissing the card,
    // cancelling, leaving the foreground or a new attempt stops the countdown. latestPlayAutoplay
    // always calls the newest callback without restarting the effect.
    LaunchedEffect(source, attempt, autoplayEpisodeId, countdown) {
        if (!countdown || countdownStarted || playNextRequested || source == null ||
            attempt == null || autoplayEpisodeId == null
        ) return@LaunchedEffect
        countdownStarted = true
        runEpisodeCountdown(
            SystemClock::elapsedRealtime,
            {
                !playNextRequested && !endedCardDismissed && !autoplayCancelled &&
                    lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true &&
                    controller.naturalEnd.value == attempt.number &&
                    controller.acceptsPresentation(attempt, source)
            },
            { remainingMs = it },
            { latestPlayAutoplay(autoplayEpisodeId) },
        )
        // Clears the progress value after the countdown returns for any reason, so no stale
        // countdown stays on the card.
        remainingMs = null
    }
    // When an episode ends and no up-next offer is shown, the route exits. This happens only for
    // the attempt's own natural end and while the activity is at least STARTED.
    val endedWithoutOffer = episodeEnded && !cinematicShowUpNext(effectiveState)
    LaunchedEffect(endedWithoutOffer, attempt) {
        if (endedWithoutOffer && attempt != null && controller.naturalEnd.value == attempt.number &&
            lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
        ) {
            onRouteCommand(CinematicCommand.Exit)
        }
    }
    val top = presentedOverlay.panels.top
    var diagnosticSnapshot by remember(attempt, top) { mutableStateOf<PlaybackDiagnosticsSnapshot?>(null) }
    var subtitleRequest by remember(attempt, top) { mutableStateOf<SubtitleSelectionRequest?>(null) }
    // While Diagnostics or Video Quality is on top, snapshots are refreshed every second.
    // Snapshots from another attempt number are discarded, and the subtitle request is read only
    // for Diagnostics.
    LaunchedEffect(attempt, top) {
        if (top !in setOf(CinematicPanel.Diagnostics, CinematicPanel.VideoQuality)
            || attempt == null || source == null
        ) return@LaunchedEffect
        while (controller.acceptsPresentation(attempt, source)) {
            diagnosticSnapshot = controller.playbackDiagnosticsSnapshot()?.takeIf { it.attempt == attempt.number }
            if (top == CinematicPanel.Diagnostics) subtitleRequest = controller.subtitleSelectionRequest()
            delay(1_000)
        }
    }
    // Wall-clock time for programme display, refreshed every second only while controls are
    // visible.
    var programmeClock by remember(source, controlsVisible) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(controlsVisible) { while (controlsVisible) { programmeClock = System.currentTimeMillis(); delay(1_000) } }
    val offLabel = stringResource(R.string.cplayer_option_off)
    val styleInactive = stringResource(R.string.settings_playback_style_inactive)
    val styleGraphicFooter = stringResource(R.string.cplayer_style_graphic_note)
    val activeKind = capabilities?.subtitleKinds?.get(selectedSubtitle?.id)
    val bitmapSelected = activeKind == SubtitleKind.Bitmap
    // A pair of panel title and value options for the style value panels; otherwise an empty title
    // and no values.
    val subtitleValues = if (cinematicIsStyleValuePanel(top) && prefs != null) {
        cinematicSubtitleValues(top!!, prefs.subtitleStyle)
    } else { "" to emptyList() }
    // Joins the controller's recovery history into one arrow-separated line. Scheduled and
    // Reopening share the retrying label, and an empty history adds no field.
    val recoveryHistory = if (top == CinematicPanel.Diagnostics && recovery != null) {
        controller.recoveryHistorySnapshot().map { outcome ->
            stringResource(
                when (outcome) {
                    RecoveryEvent.Scheduled,
                    RecoveryEvent.Reopening,
                    -> R.string.cplayer_status_retrying_simple
                    RecoveryEvent.Recovered -> R.string.cplayer_recovery_recovered
                    RecoveryEvent.Exhausted -> R.string.cplayer_recovery_exhausted
                    RecoveryEvent.Cancelled -> R.string.cplayer_recovery_cancelled
                },
            )
        }.joinToString(" → ").takeIf { it.isNotEmpty() }
            ?.let { mapOf(CinematicDiagField.RecoveryHistory to CinematicDiagValue(it, CinematicDiagSource.Measured)) }
            .orEmpty()
    } else emptyMap()
    val qualityDiagnostics = if (top == CinematicPanel.Diagnostics && qualityState != null) {
        videoQualityDiagnostic(qualityState.catalog)
            ?.let { mapOf(CinematicDiagField.VideoQuality to CinematicDiagValue(it, CinematicDiagSource.Measured)) }
            .orEmpty()
    } else emptyMap()
    // Option ids carry the catalog revision, so with revision 4 the third variant is "4:2". A
    // choice made against an older catalog fails the prefix check in onEvent and is ignored.
    val videoQualityOptions = if (top == CinematicPanel.VideoQuality && qualityState != null) {
        buildList {
            add(CinematicOption("${qualityState.revision}:auto", autoLabel, selected = qualityState.manual == null))
            qualityLabels.forEachIndexed { index, label ->
                add(
                    CinematicOption(
                        "${qualityState.revision}:$index",
                        label,
                        selected = qualityState.catalog.variants[index] == qualityState.manual,
                    ),
                )
            }
        }
    } else emptyList()
    // The measured format actually playing, from the polled diagnostics snapshot, shown beside the
    // options; null until a snapshot arrives.
    val effectiveVideoQuality = if (top == CinematicPanel.VideoQuality) {
        diagnosticSnapshot
            ?.let {
                videoFormatLabel(
                    it.resolution,
                    it.video?.bitrateBps,
                    it.video?.declaredFrameRate,
                    it.video?.hdrTransfer,
                    locale,
                )
            }
            ?.let { stringResource(R.string.cplayer_quality_effective, it) }
    } else null
    // "auto" lets the player decide, and track ids are prefixed with "track:"; onEvent strips that
    // prefix before calling the controller.
    val audioOptions = if (top == CinematicPanel.Audio && capabilities != null) {
        listOf(CinematicOption("auto", autoLabel)) +
            capabilities.tracks.audio.filter { it.supported }.map { track ->
                CinematicOption("track:${track.id}", track.label, selected = track.selected)
            }
    } else emptyList()
    // "off" is marked selected only when the controller reports subtitles explicitly disabled; a
    // null flag leaves it unselected.
    val subtitleOptions = if (top == CinematicPanel.Subtitles && capabilities != null) {
        listOf(
            CinematicOption("auto", autoLabel),
            CinematicOption("off", offLabel, selected = capabilities.subtitlesEnabled == false),
        ) + capabilities.tracks.subtitles.map { track ->
            subtitleLabels.option(track, capabilities.subtitleMetadata[track.id], capabilities.subtitleKinds[track.id])
        }
    } else emptyList()
    val subtitleHub = if (top == CinematicPanel.SubtitleStyle && prefs != null) cinematicSubtitleHub(prefs.subtitleStyle) else null
    val advancedNotes = if (top == CinematicPanel.SubtitleStyle && prefs != null) buildList {
        if (prefs.subtitleStyle.useOriginalStyle) add(styleInactive)
        if (bitmapSelected) add(styleGraphicFooter)
    } else emptyList()
    // Merges measured snapshot fields, subtitle details, recovery history and quality summary; for
    // a repeated key, the later map wins.
    val diagnostics = if (top == CinematicPanel.Diagnostics && capabilities != null) {
        (diagnosticSnapshot?.let { cinematicDiagnostics(it, locale) } ?: emptyMap()) +
            cinematicSubtitleDiagnostics(
                capabilities,
                subtitleRequest,
                diagnosticSnapshot,
                subtitleLabels,
            ) + recoveryHistory + qualityDiagnostics
    } else emptyMap()
    val panelContent = CinematicPanelContent(
        audio = audioOptions,
        subtitles = subtitleOptions,
        pictureMode = CinematicPictureMode.valueOf((pictureScale ?: PictureScale.Fit).name),
        speeds = capabilities?.speeds?.map { it.rate } ?: emptyList(),
        speed = effective ?: 1f,
        fullSubtitleStyle = subtitleHub,
        subtitleValueTitle = subtitleValues.first,
        subtitleValues = subtitleValues.second,
        subtitleNotes = advancedNotes,
        videoQuality = videoQualityOptions,
        effectiveVideoQuality = effectiveVideoQuality,
        diagnostics = diagnostics,
    )
    val vodJumps = capabilities?.jumps
    // Repeated seek presses accelerate; this state resets when the attempt or the jump settings
    // change.
    var seekAcceleration by remember(attempt, vodJumps) { mutableStateOf(OnDemandSeekAcceleration()) }
    // Handles every overlay event. A few cases are handled before the reducer, then
    // cinematicReduce yields the new UI model and an optional command, which is carried out here
    // or forwarded through onRouteCommand.
    val onEvent: (CinematicEvent) -> Unit = onEvent@{ event ->
        if (source != null && !source.authorizedForTv()) return@onEvent
        // A Retry press while recovery is exhausted goes straight to the controller with that
        // exhausted state and skips the reducer.
        if (event == CinematicEvent.Press(CinematicAction.Retry) && exhausted != null) {
            controller.retryRecovery(exhausted)
            return@onEvent
        }
        // Choices only apply to the panel that is currently shown.
        if (event is CinematicEvent.Choose && event.panel != top) return@onEvent
        // Back on an ended episode's up-next card cancels autoplay, clears the countdown and
        // leaves the player instead of only closing the card.
        if (event == CinematicEvent.Key(CinematicKey.Back) && episodeEnded &&
            cinematicLayer(effectiveState, presentedOverlay) == CinematicLayer.UpNext
        ) {
            autoplayCancelled = true
            remainingMs = null
            onRouteCommand(CinematicCommand.Exit)
            return@onEvent
        }
        val reduction = cinematicReduce(effectiveState, presentedOverlay, event)
        // Dismissing the up-next prompt during playback also cancels autoplay for this attempt.
        if (!episodeEnded && reduction.ui.upNextDismissed && !overlay.upNextDismissed) autoplayCancelled = true
        if (episodeEnded) endedCardDismissed = reduction.ui.upNextDismissed
        // After the end, only endedCardDismissed takes the reducer's dismissal, and the overlay
        // keeps its earlier upNextDismissed value.
        overlay = if (episodeEnded) reduction.ui.copy(upNextDismissed = overlay.upNextDismissed) else reduction.ui
        // Control visibility is owned by the caller, so the reducer's value is pushed up only when
        // it differs.
        if (reduction.ui.controlsVisible != controlsVisible) setControlsVisible(reduction.ui.controlsVisible)
        when (val command = reduction.command) {
            CinematicCommand.TogglePlayback -> {
                if (attempt != null && source != null && controller.acceptsPresentation(attempt, source)) controller.toggle()
            }
            is CinematicCommand.Seek -> {
                if (attempt == null || source == null || !controller.acceptsPresentation(attempt, source)) return@onEvent
                val jumps = capabilities?.jumps ?: return@onEvent
                val direction = if (command.forward) OnDemandSeekDirection.Forward else OnDemandSeekDirection.Backward
                val seconds = if (command.forward) jumps.forward.seconds else jumps.backward.seconds
                // The base step comes from configured jump seconds (10 s gives 10,000 ms) and is
                // adjusted by the acceleration state and uptime clock; the returned acceleration
                // is kept for the next press.
                val step = nextOnDemandSeekStep(
                    seekAcceleration,
                    direction,
                    SystemClock.uptimeMillis(),
                    baseStepMs = seconds * 1000L,
                )
                seekAcceleration = step.acceleration
                // Updates the timeline at once from the position seekBy returns, instead of
                // waiting for the next poll.
                controller.capabilities.seekBy(attempt, step.deltaMs)?.let { position ->
                    timeline = CinematicTimelineInput(
                        position.positionMs,
                        position.durationMs,
                        position.bufferedPositionMs,
                    )
                }
            }
            is CinematicCommand.Select -> {
                if (attempt == null || source == null || !controller.acceptsPresentation(attempt, source)) return@onEvent
                val optionId = command.optionId
                when (command.panel) {
                    // "auto" maps to a null track id, which hands the audio choice back to the
                    // controller.
                    CinematicPanel.Audio -> controller.chooseAudio(
                        attempt,
                        if (optionId == "auto") null else optionId.removePrefix("track:"),
                    )
                    CinematicPanel.Subtitles -> {
                        if (optionId == "off") {
                            controller.turnOffSubtitles(attempt)
                        } else {
                            controller.chooseSubtitles(
                                attempt,
                                if (optionId == "auto") null else optionId.removePrefix("track:"),
                            )
                        }
                    }
                    CinematicPanel.VideoQuality -> {
                        if (qualityState != null) {
                            // For revision 4, "4:auto" selects automatic and "4:2" selects variant
                            // 2. An id from another revision yields an empty choice, toIntOrNull
                            // returns null and nothing is applied.
                            val choice = optionId.substringAfter("${qualityState.revision}:", "")
                            if (optionId.startsWith("${qualityState.revision}:") && choice == "auto") {
                                controller.chooseVideoQuality(attempt, qualityState.catalog, null)
                            } else {
                                choice.toIntOrNull()?.let { controller.chooseVideoQuality(attempt, qualityState.catalog, it) }
                            }
                        }
                    }
                    CinematicPanel.Speed -> {
                        // The option id must equal cinematicSpeedId of one of the offered rates;
                        // an unknown id is ignored.
                        capabilities?.speeds?.firstOrNull { cinematicSpeedId(it.rate) == optionId }
                            ?.let { controller.capabilities.setSpeed(attempt, it) }
                    }
                    CinematicPanel.PictureMode -> {
                        // Persists the preference first, then applies the scale only if this
                        // attempt is still accepted after that suspending write.
                        // PictureMode.valueOf needs a PictureMode constant with the same name as
                        // the scale.
                        capabilities?.pictureScales?.firstOrNull { it.name == optionId }?.let { scale ->
                            coroutineScope.launch {
                                preferences?.updateDevice { it.copy(pictureMode = PictureMode.valueOf(scale.name)) }
                                if (controller.acceptsPresentation(attempt, source)) {
                                    controller.capabilities.setScale(attempt, scale)
                                }
                            }
                        }
                    }
                    CinematicPanel.SubtitleStyle,
                    CinematicPanel.StyleSize,
                    CinematicPanel.StyleTextColor,
                    CinematicPanel.StyleBackgroundColor,
                    CinematicPanel.StyleOpacity,
                    CinematicPanel.StyleEdge,
                    -> coroutineScope.launch {
                        // Read-modify-write: reads the current device style, applies the chosen
                        // option, stores it, then pushes the resulting player style if the attempt
                        // is still accepted after the suspensions.
                        val repository = preferences ?: return@launch
                        val style = repository.observeDevice().first().subtitleStyle.applyCinematicOption(optionId)
                        repository.updateDevice { it.copy(subtitleStyle = style) }
                        if (controller.acceptsPresentation(attempt, source)) {
                            controller.capabilities.setSubtitleStyle(attempt, style.playerStyle())
                        }
                    }
                    // Choosing in these panels has no controller effect.
                    CinematicPanel.Diagnostics,
                    CinematicPanel.Settings,
                    -> Unit
                }
            }
            CinematicCommand.NextEpisode -> {
                // Marks the request so the autoplay countdown's condition fails and cannot start a
                // second navigation.
                playNextRequested = true
                remainingMs = null
                onRouteCommand(CinematicCommand.NextEpisode)
            }
            else -> if (command != null) onRouteCommand(command)
        }
    }
    // The caller's key interceptor is consulted only when the bare video layer is showing, so
    // panels and cards keep their own key handling. Retry Now exists only during scheduled or
    // active recovery and cancels the pending recovery for that request's scope.
    ForgeCinematicPlayerOverlay(
        state = effectiveState,
        overlay = presentedOverlay,
        nowMs = programmeClock,
        panelContent = panelContent,
        onEvent = onEvent,
        logo = logo,
        interceptKey = { key ->
            cinematicLayer(effectiveState, presentedOverlay) == CinematicLayer.Video && interceptKey(key)
        },
        interceptBack = interceptBack,
        keyRoutingEnabled = focusEnabled,
        onRetryNow = recoveryRequest?.let { request -> { controller.cancelRecoveryIfPending(request.attempt.scope) } },
        standardUntilElapsedMs = remainingMs,
    )
}

/**
 * Turns each catalog variant into a label, keeping the catalog's order. A variant without any
 * format detail becomes a numbered label, such as "variant 3" for index 2. Labels shared by
 * several variants get their number prefixed, so two "1920 × 1080 · 5 Mbps" entries become
 * distinct.
 */
@Composable
private fun videoQualityLabels(catalog: VideoQualityCatalog, locale: Locale): List<String> {
    val labels = catalog.variants.map { variant ->
        val format = variant.format
        videoFormatLabel(format.resolution, format.bitrate, format.frameRate, format.hdr, locale)
    }
    val counts = labels.groupingBy { it }.eachCount()
    // Unlabelled or duplicate formats get a numbered variant label.
    return labels.mapIndexed { index, label ->
        when {
            label == null -> stringResource(R.string.cplayer_quality_variant, index + 1)
            counts[label] != 1 -> stringResource(R.string.cplayer_quality_variant_detail, index + 1, label)
            else -> label
        }
    }
}

/**
 * Returns null when the catalog has neither variants nor incompatible formats. The summary prefers
 * adaptive, then selectable, then a single variant; the incompatible count is joined with " · ".
 */
@Composable
private fun videoQualityDiagnostic(catalog: VideoQualityCatalog): String? {
    if (catalog.variants.isEmpty() && catalog.incompatibleCount == 0) return null
    val summary = when {
        catalog.adaptive -> stringResource(R.string.cplayer_quality_adaptive, catalog.variants.size)
        catalog.selectable -> stringResource(R.string.cplayer_quality_selectable, catalog.variants.size)
        catalog.variants.size == 1 -> stringResource(R.string.cplayer_quality_single)
        else -> null
    }
    val incompatible = if (catalog.incompatibleCount > 0) {
        stringResource(R.string.cplayer_quality_incompatible, catalog.incompatibleCount)
    } else {
        null
    }
    return listOfNotNull(summary, incompatible).joinToString(" · ").takeIf { it.isNotEmpty() }
}

/**
 * Joins whichever parts are known, in order: resolution, bitrate, frame rate and the upper-case
 * HDR transfer name. For example 1920×1080 at 5,000,000 bps and 25 fps gives "1920 × 1080 · 5 Mbps
 * · 25 fps" in English; it returns null when all parts are missing.
 */
private fun videoFormatLabel(
    resolution: VideoResolution?,
    bitrate: Int?,
    frameRate: Float?,
    hdr: HdrTransfer?,
    locale: Locale,
): String? = listOfNotNull(
    resolution?.let { "${it.width} × ${it.height}" },
    bitrate?.let { diagnosticBitrate(it.toLong(), locale) },
    frameRate?.let { diagnosticNumber(it, locale) + " fps" },
    hdr?.name?.uppercase(),
).joinToString(" · ").takeIf { it.isNotEmpty() }

/**
 * Builds the diagnostics rows from one snapshot, leaving out any field whose value is null. Values
 * taken from stream format metadata are tagged Declared, bandwidth Estimated, and decoder, buffer,
 * first-frame and dropped-frame values Measured.
 */
internal fun cinematicDiagnostics(
    sample: PlaybackDiagnosticsSnapshot,
    locale: Locale = Locale.getDefault(),
): Map<CinematicDiagField, CinematicDiagValue> = buildMap {
    // Skips null values so absent measurements create no row; present values are stored via
    // toString.
    fun add(field: CinematicDiagField, value: Any?, source: CinematicDiagSource = CinematicDiagSource.Measured) {
        if (value != null) put(field, CinematicDiagValue(value.toString(), source))
    }
    val declared = CinematicDiagSource.Declared
    add(CinematicDiagField.Resolution, sample.resolution?.let { "${it.width} × ${it.height}" })
    add(CinematicDiagField.Codec, sample.video?.let { it.codec ?: it.mime }, declared)
    add(CinematicDiagField.FrameRate, sample.video?.declaredFrameRate?.let { diagnosticNumber(it, locale) + " fps" }, declared)
    add(CinematicDiagField.Hdr, sample.video?.hdrTransfer?.name?.uppercase(), declared)
    add(CinematicDiagField.Bitrate, sample.video?.bitrateBps?.let { diagnosticBitrate(it.toLong(), locale) }, declared)
    add(
        CinematicDiagField.Bandwidth,
        sample.estimatedBandwidthBps?.let { diagnosticBitrate(it, locale) },
        CinematicDiagSource.Estimated,
    )
    add(
        CinematicDiagField.Audio,
        sample.audio?.let { audio ->
            listOfNotNull(
                audio.codec ?: audio.mime,
                audio.language,
                audio.sampleRateHz?.let { "$it Hz" },
            ).joinToString(" · ")
        },
        declared,
    )
    add(CinematicDiagField.Decoder, sample.videoDecoder)
    add(CinematicDiagField.AudioDecoder, sample.audioDecoder)
    // Buffer duration is always added because the snapshot's buffering time is not nullable.
    add(CinematicDiagField.Buffer, diagnosticDuration(sample.bufferingMs, locale))
    add(CinematicDiagField.FirstFrame, sample.firstFrameMs?.let { diagnosticDuration(it, locale) })
    add(CinematicDiagField.DroppedFrames, sample.droppedFrames?.let { diagnosticNumber(it, locale) })
}

/**
 * From 1,000,000 bps upward it uses Mbps with up to two decimals, so 5,250,000 gives "5.25 Mbps";
 * below that it uses kbps with up to three, so 800,000 gives "800 kbps".
 */
fun diagnosticBitrate(bps: Long, locale: Locale): String {
    if (bps >= 1_000_000L) {
        return diagnosticNumber(bps / 1_000_000.0, locale) + " Mbps"
    }
    return diagnosticNumber(bps / 1000.0, locale, 3) + " kbps"
}

/**
 * From one second upward it shows seconds with up to three decimals, so 1,500 gives "1.5 s"; below
 * that it shows whole milliseconds, so 850 gives "850 ms".
 */
fun diagnosticDuration(ms: Long, locale: Locale): String {
    if (ms >= 1000L) {
        return diagnosticNumber(ms / 1000.0, locale, 3) + " s"
    }
    return diagnosticNumber(ms, locale) + " ms"
}

/**
 * Creates a locale-aware formatter for each call, with grouping and decimal separators from the
 * locale; maximumFractionDigits caps decimals and drops trailing zeros, so 25.0 prints as "25".
 */
private fun diagnosticNumber(value: Number, locale: Locale, fractionDigits: Int = 2): String {
    val format = NumberFormat.getNumberInstance(locale)
    format.maximumFractionDigits = fractionDigits
    return format.format(value)
}
