/*
 * Pure helpers that turn a CinematicPlayerState and its inputs into player UI decisions: which
 * dock and settings keys appear, how a key looks and reacts to a press, where focus starts, which
 * status surface shows, how remote keys route per layer, when controls auto-hide and when up-next
 * appears. Dock keys come from cinematicApplicableActions filtered against state.capabilities,
 * settings keys from cinematicSettingsEntries, and cinematicInitialFocus then picks among either
 * list. Timeline and broadcast helpers clamp positions into 0..1 fractions and clock strings. The
 * code keeps no mutable state between calls.
 */
package com.melsazo.app

import com.melsazo.app.i18n.ForgeFormats

/**
 * Delay that cinematicAutoHideDelay returns when nothing keeps the controls visible.
 */
internal const val CinematicAutoHideMs = 5_000L

/**
 * Buffering thresholds used by cinematicStatusSurface: under 700 ms nothing shows, from 700 up to
 * 2,999 ms a corner spinner shows, and from 3,000 ms a center chip shows.
 */
internal const val CinematicBufferingGraceMs = 700L

internal const val CinematicBufferingChipMs = 3_000L

/**
 * Up-next shows once the remaining time is between 0 and 30,000 ms, both ends included.
 */
internal const val CinematicUpNextWindowMs = 30_000L

/**
 * Branch order matters: Pending wins even over focus, and focus wins over Unavailable and
 * Selected, so a focused unavailable key reports Focused.
 */
internal fun cinematicKeyState(
    capability: CinematicCapability,
    focused: Boolean,
): CinematicKeyState = when {
    capability.availability == CinematicAvailability.Pending -> CinematicKeyState.Pending
    focused -> CinematicKeyState.Focused
    capability.availability == CinematicAvailability.Unavailable -> CinematicKeyState.Unavailable
    capability.selected -> CinematicKeyState.Selected
    else -> CinematicKeyState.Available
}

/**
 * Pending keys ignore presses, while Unavailable keys ask for an explanation instead of running.
 */
internal fun cinematicPressOutcome(capability: CinematicCapability): CinematicPressOutcome =
    when (capability.availability) {
        CinematicAvailability.Available -> CinematicPressOutcome.Invoke
        CinematicAvailability.Unavailable -> CinematicPressOutcome.ExplainUnavailable
        CinematicAvailability.Pending -> CinematicPressOutcome.Ignore
    }

/**
 * Each list fixes the candidate actions and their order for one player kind; Back and the
 * settings-only actions appear in none of them.
 */
internal fun cinematicApplicableActions(kind: CinematicPlayerKind): List<CinematicAction> = when (kind) {
    CinematicPlayerKind.Live -> listOf(
        CinematicAction.SignalRail,
        CinematicAction.PreviousChannel,
        CinematicAction.Guide,
        CinematicAction.PlayPause,
        CinematicAction.Audio,
        CinematicAction.Subtitles,
        CinematicAction.Favorite,
        CinematicAction.Settings,
    )
    CinematicPlayerKind.Movie -> listOf(
        CinematicAction.SeekBack,
        CinematicAction.PlayPause,
        CinematicAction.SeekForward,
        CinematicAction.Audio,
        CinematicAction.Subtitles,
        CinematicAction.Settings,
    )
    CinematicPlayerKind.Episode -> listOf(
        CinematicAction.PreviousEpisode,
        CinematicAction.SeekBack,
        CinematicAction.PlayPause,
        CinematicAction.SeekForward,
        CinematicAction.NextEpisode,
        CinematicAction.Audio,
        CinematicAction.Subtitles,
        CinematicAction.Settings,
    )
}

/**
 * Speed is left out for Live, so a live player gets four entries and the others get five.
 */
internal fun cinematicSettingsEntries(kind: CinematicPlayerKind): List<CinematicAction> = buildList {
    add(CinematicAction.SubtitleStyle)
    add(CinematicAction.PictureMode)
    if (kind != CinematicPlayerKind.Live) add(CinematicAction.Speed)
    add(CinematicAction.VideoQuality)
    add(CinematicAction.Diagnostics)
}

/**
 * Back is -1, channel navigation is 0, transport keys are 1, and everything else is 2, including
 * Audio, Subtitles, Favorite, Settings and every settings entry.
 */
internal fun cinematicActionGroup(action: CinematicAction): Int = when (action) {
    CinematicAction.Back -> -1
    CinematicAction.SignalRail,
    CinematicAction.PreviousChannel,
    CinematicAction.Guide -> 0
    CinematicAction.PreviousEpisode,
    CinematicAction.SeekBack,
    CinematicAction.PlayPause,
    CinematicAction.SeekForward,
    CinematicAction.NextEpisode -> 1
    else -> 2
}

/**
 * An action is dropped when it has no capability entry. PreviousChannel and the episode skip keys
 * also need their neighbour name or title, and Settings needs at least one settings entry with a
 * capability. For example, a Movie with capabilities for only PlayPause, Settings and Speed yields
 * PlayPause then Settings.
 */
internal fun cinematicDockKeys(state: CinematicPlayerState): List<CinematicDockKey> =
    cinematicApplicableActions(state.kind).mapNotNull { action ->
        val capability = state.capabilities[action] ?: return@mapNotNull null
        val relevant = when (action) {
            CinematicAction.PreviousChannel -> state.live?.previousChannelName != null
            CinematicAction.PreviousEpisode -> state.episode?.previousTitle != null
            CinematicAction.NextEpisode -> state.episode?.nextTitle != null
            CinematicAction.Settings ->
                cinematicSettingsEntries(state.kind).any { it in state.capabilities }
            else -> true
        }
        if (!relevant) null else CinematicDockKey(action, capability)
    }

/**
 * Unlike the dock keys, settings keys need only a capability entry, with no relevance check.
 */
internal fun cinematicSettingsKeys(state: CinematicPlayerState): List<CinematicDockKey> =
    cinematicSettingsEntries(state.kind).mapNotNull { action ->
        val capability = state.capabilities[action] ?: return@mapNotNull null
        CinematicDockKey(action, capability)
    }

/**
 * Guide for Live, or PlayPause otherwise, is chosen when present and not Unavailable. Failing
 * that, the first non-Unavailable key is chosen, then the first key even if Unavailable. Pending
 * keys count as usable, and only an empty list gives null.
 */
internal fun cinematicInitialFocus(
    keys: List<CinematicDockKey>,
    kind: CinematicPlayerKind,
): CinematicAction? {
    val usable = keys.filter { it.capability.availability != CinematicAvailability.Unavailable }
    val preferred = if (kind == CinematicPlayerKind.Live) CinematicAction.Guide else CinematicAction.PlayPause
    return (usable.firstOrNull { it.action == preferred }
        ?: usable.firstOrNull() ?: keys.firstOrNull())?.action
}

/**
 * A null or non-positive total gives 0. For example, 30,000 of 120,000 gives 0.25, and 150,000 of
 * 120,000 is clamped to 1.
 */
internal fun cinematicFraction(valueMs: Long, totalMs: Long?): Float =
    if (totalMs == null || totalMs <= 0L) 0f else (valueMs.toFloat() / totalMs).coerceIn(0f, 1f)

/**
 * Negative input becomes 0, and milliseconds are truncated to whole seconds before formatting, so
 * 1,999 ms formats as 1 second.
 */
internal fun cinematicClock(ms: Long): String = ForgeFormats.timer(ms.coerceAtLeast(0L) / 1000L)

/**
 * A zero or negative duration is treated as unknown: both fractions are then 0 and the total and
 * remaining clocks are null. With a duration of 120,000, a position of 130,000 is clamped to
 * 120,000, so progress is 1 and the remaining clock shows 0.
 */
internal fun cinematicTimeline(input: CinematicTimelineInput): CinematicTimelineUi {
    val duration = input.durationMs?.takeIf { it > 0L }
    val position = if (duration != null) {
        input.positionMs.coerceIn(0L, duration)
    } else {
        input.positionMs.coerceAtLeast(0L)
    }
    // A missing buffered value counts as the position, and a buffered value behind the position is
    // raised to it, so the buffered fraction never trails progress.
    val buffered = maxOf(position, input.bufferedMs ?: position)
    return CinematicTimelineUi(
        cinematicFraction(position, duration),
        cinematicFraction(buffered, duration),
        cinematicClock(position),
        duration?.let { cinematicClock(it) },
        duration?.let { cinematicClock(it - position) },
    )
}

/**
 * A missing programme or one whose stop is not after its start gives null. Otherwise the elapsed
 * share is clamped: with start 0, stop 3,600,000 and now 900,000 the result is 0.25, and any time
 * before the start gives 0.
 */
internal fun cinematicBroadcastProgress(
    nowMillis: Long,
    programme: CinematicProgramme?,
): Float? {
    programme ?: return null
    if (programme.stopMillis <= programme.startMillis) return null
    return ((nowMillis - programme.startMillis).toFloat() /
        (programme.stopMillis - programme.startMillis)).coerceIn(0f, 1f)
}

/**
 * Playing and Paused show no surface, while errors, retrying and the ended state show a card.
 */
internal fun cinematicStatusSurface(state: CinematicPlayerState): CinematicStatusSurface =
    when (state.status) {
        CinematicPlaybackStatus.Playing,
        CinematicPlaybackStatus.Paused,
        -> CinematicStatusSurface.None
        CinematicPlaybackStatus.Preparing -> CinematicStatusSurface.CenterChip
        // For example, 500 ms of buffering shows nothing, 1,500 ms a corner spinner, and 3,000 ms
        // or more a center chip.
        CinematicPlaybackStatus.Buffering -> when {
            state.bufferingForMs < CinematicBufferingGraceMs -> CinematicStatusSurface.None
            state.bufferingForMs < CinematicBufferingChipMs -> CinematicStatusSurface.CornerSpinner
            else -> CinematicStatusSurface.CenterChip
        }
        CinematicPlaybackStatus.RecoverableError,
        CinematicPlaybackStatus.Retrying,
        CinematicPlaybackStatus.Ended,
        -> CinematicStatusSurface.Card
    }

/**
 * Only these five option ids open a style value panel; every other id gives null.
 */
internal fun cinematicStyleValuePanel(optionId: String): CinematicPanel? = when (optionId) {
    "open:size" -> CinematicPanel.StyleSize
    "open:color" -> CinematicPanel.StyleTextColor
    "open:background" -> CinematicPanel.StyleBackgroundColor
    "open:opacity" -> CinematicPanel.StyleOpacity
    "open:edge" -> CinematicPanel.StyleEdge
    else -> null
}

// Style value panels are the entries from StyleSize onward in the panel enum.
internal fun cinematicIsStyleValuePanel(panel: CinematicPanel?): Boolean =
    panel != null && panel.ordinal >= CinematicPanel.StyleSize.ordinal

/**
 * Style value panels belong to SubtitleStyle. Any other panel belongs to the first action whose
 * cinematicPanelFor result matches it, or to null when none does.
 */
internal fun cinematicPanelOwner(panel: CinematicPanel): CinematicAction? = when {
    cinematicIsStyleValuePanel(panel) -> CinematicAction.SubtitleStyle
    else -> CinematicAction.entries.firstOrNull { cinematicPanelFor(it) == panel }
}

/**
 * Each panel here is produced by exactly one action, which lets cinematicPanelOwner reverse the
 * mapping.
 */
internal fun cinematicPanelFor(action: CinematicAction): CinematicPanel? = when (action) {
    CinematicAction.Audio -> CinematicPanel.Audio
    CinematicAction.Subtitles -> CinematicPanel.Subtitles
    CinematicAction.Settings -> CinematicPanel.Settings
    CinematicAction.SubtitleStyle -> CinematicPanel.SubtitleStyle
    CinematicAction.PictureMode -> CinematicPanel.PictureMode
    CinematicAction.Speed -> CinematicPanel.Speed
    CinematicAction.VideoQuality -> CinematicPanel.VideoQuality
    CinematicAction.Diagnostics -> CinematicPanel.Diagnostics
    else -> null
}

/**
 * Diagnostics takes 44% of the screen width capped at 600 dp, and other panels take 36% capped at
 * 480 dp, with a 320 dp minimum for both. At 1,280 dp a normal panel is 460 and Diagnostics is
 * 563; at 800 dp a normal panel is raised to 320.
 */
internal fun cinematicPanelWidth(screenWidthDp: Int, panel: CinematicPanel): Int {
    val fraction = if (panel == CinematicPanel.Diagnostics) 0.44f else 0.36f
    val maximum = if (panel == CinematicPanel.Diagnostics) 600 else 480
    return (screenWidthDp * fraction).toInt().coerceIn(320, maximum)
}

/**
 * Shared placeholder row value for fields that are missing or not known.
 */
internal val CinematicDiagUnknown = CinematicDiagValue(null, CinematicDiagSource.Unknown)

/**
 * Because this when expression is exhaustive over the enum, a new diagnostic field will not
 * compile until it is given a section.
 */
internal fun cinematicDiagSection(field: CinematicDiagField): CinematicDiagSection =
    when (field) {
        CinematicDiagField.VideoQuality,
        CinematicDiagField.Resolution,
        CinematicDiagField.Codec,
        CinematicDiagField.FrameRate,
        CinematicDiagField.Hdr,
        CinematicDiagField.Bitrate,
        CinematicDiagField.Decoder,
        -> CinematicDiagSection.Video

        CinematicDiagField.Audio,
        CinematicDiagField.AudioDecoder,
        -> CinematicDiagSection.Audio

        CinematicDiagField.SubtitleRequest,
        CinematicDiagField.SubtitleEffective,
        CinematicDiagField.SubtitleLanguage,
        CinematicDiagField.SubtitleMime,
        CinematicDiagField.SubtitleType,
        CinematicDiagField.SubtitleSupport,
        CinematicDiagField.SubtitleFlags,
        CinematicDiagField.SubtitleLastCue,
        CinematicDiagField.SubtitleLastNonEmptyCue,
        -> CinematicDiagSection.Subtitles

        CinematicDiagField.RecoveryHistory,
        CinematicDiagField.Buffer,
        CinematicDiagField.FirstFrame,
        CinematicDiagField.DroppedFrames,
        CinematicDiagField.Bandwidth,
        -> CinematicDiagSection.Playback
    }

/**
 * Returns one row per field in enum order, so the row count always equals the field count. Missing
 * values and values whose known flag is false both become CinematicDiagUnknown.
 */
internal fun cinematicDiagRows(
    values: Map<CinematicDiagField, CinematicDiagValue>,
): List<Pair<CinematicDiagField, CinematicDiagValue>> =
    CinematicDiagField.entries.map { field ->
        field to (values[field]?.takeIf { it.known } ?: CinematicDiagUnknown)
    }

/**
 * Routing is decided by layer first, then key, then whether the player is Live.
 */
internal fun cinematicRouteKey(
    kind: CinematicPlayerKind,
    layer: CinematicLayer,
    key: CinematicKey,
): CinematicRoute {
    val live = kind == CinematicPlayerKind.Live
    return when (layer) {
        CinematicLayer.Video -> when (key) {
            CinematicKey.Back -> CinematicRoute.Exit
            CinematicKey.Ok -> CinematicRoute.ShowControls
            // On Live, Left opens the signal rail; otherwise it shows the controls with SeekBack
            // focused.
            CinematicKey.Left -> if (live) CinematicRoute.OpenSignalRail
            else CinematicRoute.ShowControlsAt(CinematicAction.SeekBack)
            CinematicKey.Right -> if (live) CinematicRoute.ShowControls
            else CinematicRoute.ShowControlsAt(CinematicAction.SeekForward)
            CinematicKey.Up -> if (live) CinematicRoute.Zap(true) else CinematicRoute.ShowControls
            CinematicKey.Down -> if (live) CinematicRoute.Zap(false) else CinematicRoute.ShowControls
            CinematicKey.PlayPause -> CinematicRoute.TogglePlayback
            // On Live, Rewind and FastForward stay Local rather than seeking. Non-live players
            // consume the channel keys.
            CinematicKey.Rewind -> if (live) CinematicRoute.Local else CinematicRoute.Seek(false)
            CinematicKey.FastForward -> if (live) CinematicRoute.Local else CinematicRoute.Seek(true)
            CinematicKey.ChannelUp -> if (live) CinematicRoute.Zap(true) else CinematicRoute.Consumed
            CinematicKey.ChannelDown -> if (live) CinematicRoute.Zap(false) else CinematicRoute.Consumed
            CinematicKey.Other -> CinematicRoute.Local
        }
        // With controls showing, Up focuses the back control and Down focuses the dock; OK, Left
        // and Right stay Local.
        CinematicLayer.Controls -> when (key) {
            CinematicKey.Back -> CinematicRoute.HideControls
            CinematicKey.Up -> CinematicRoute.FocusBack
            CinematicKey.Down -> CinematicRoute.FocusDock
            CinematicKey.PlayPause -> CinematicRoute.TogglePlayback
            CinematicKey.Rewind -> if (live) CinematicRoute.Local else CinematicRoute.Seek(false)
            CinematicKey.FastForward -> if (live) CinematicRoute.Local else CinematicRoute.Seek(true)
            CinematicKey.ChannelUp -> if (live) CinematicRoute.Zap(true) else CinematicRoute.Consumed
            CinematicKey.ChannelDown -> if (live) CinematicRoute.Zap(false) else CinematicRoute.Consumed
            else -> CinematicRoute.Local
        }
        // While a panel is open, Back closes it and the playback and channel keys are consumed; OK
        // and directional keys stay Local.
        CinematicLayer.Panel -> when (key) {
            CinematicKey.Back -> CinematicRoute.ClosePanel
            CinematicKey.PlayPause,
            CinematicKey.ChannelUp,
            CinematicKey.ChannelDown,
            -> CinematicRoute.Consumed
            else -> CinematicRoute.Local
        }
        // Any directional key on the up-next layer brings the controls back, and OK stays Local.
        CinematicLayer.UpNext -> when (key) {
            CinematicKey.Back -> CinematicRoute.DismissUpNext
            CinematicKey.PlayPause -> CinematicRoute.TogglePlayback
            CinematicKey.Left,
            CinematicKey.Right,
            CinematicKey.Up,
            CinematicKey.Down,
            -> CinematicRoute.ShowControls
            CinematicKey.ChannelUp,
            CinematicKey.ChannelDown,
            -> CinematicRoute.Consumed
            else -> CinematicRoute.Local
        }
        // On a status card, Back exits, Up and Down are consumed, and OK, Left and Right stay
        // Local.
        CinematicLayer.StatusCard -> when (key) {
            CinematicKey.Back -> CinematicRoute.Exit
            CinematicKey.ChannelUp -> if (live) CinematicRoute.Zap(true) else CinematicRoute.Consumed
            CinematicKey.ChannelDown -> if (live) CinematicRoute.Zap(false) else CinematicRoute.Consumed
            CinematicKey.Up,
            CinematicKey.Down,
            -> CinematicRoute.Consumed
            else -> CinematicRoute.Local
        }
    }
}

/**
 * Null means the controls never auto-hide. Hiding is blocked by an open panel, a pending action, a
 * card surface, Preparing, or a paused non-live player. A paused live player and a buffering
 * player with a center chip still hide after 5,000 ms.
 */
internal fun cinematicAutoHideDelay(
    state: CinematicPlayerState,
    panelOpen: Boolean,
    pendingAction: Boolean,
): Long? = when {
    panelOpen || pendingAction -> null
    cinematicStatusSurface(state) == CinematicStatusSurface.Card -> null
    state.status == CinematicPlaybackStatus.Preparing -> null
    state.status == CinematicPlaybackStatus.Paused && state.kind != CinematicPlayerKind.Live -> null
    else -> CinematicAutoHideMs
}

/**
 * The checks run in order, and Ended returns true without looking at the timeline. For example,
 * duration 2,400,000 at position 2,380,000 leaves 20,000 ms, which gives true; a position past the
 * duration leaves a negative remainder, which gives false.
 */
internal fun cinematicShowUpNext(state: CinematicPlayerState): Boolean {
    if (state.kind != CinematicPlayerKind.Episode) return false
    if (state.episode?.nextTitle == null) return false
    if (state.capabilities[CinematicAction.NextEpisode]?.availability != CinematicAvailability.Available) {
        return false
    }
    if (state.status == CinematicPlaybackStatus.Ended) return true
    val timeline = state.timeline ?: return false
    val duration = timeline.durationMs ?: return false
    if (duration <= 0L) return false
    val remaining = duration - timeline.positionMs
    return remaining in 0..CinematicUpNextWindowMs
}

/**
 * For example, season 2 with episode 5 gives "S2 · E5", episode alone gives "E5", and neither
 * gives null.
 */
internal fun cinematicEpisodeCode(season: Int?, episode: Int?): String? = when {
    season != null && episode != null -> "S$season · E$episode"
    episode != null -> "E$episode"
    season != null -> "S$season"
    else -> null
}

/**
 * The id is the group, a colon, then the enum constant's name.
 */
internal fun cinematicStyleOptionId(group: String, value: Enum<*>): String = "$group:${value.name}"

internal val CinematicDefaultSpeeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Uses Float.toString, so 1f gives "1.0" and 0.5f gives "0.5".
 */
internal fun cinematicSpeedId(speed: Float): String = speed.toString()

/**
 * Whole numbers drop the decimals, so 2f gives "2×". Others trim trailing zeros, so 1.25f gives
 * "1.25×".
 */
internal fun cinematicSpeedLabel(speed: Float): String =
    (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString().trimEnd('0')) + "×"

/**
 * A selected but disabled option is skipped in favour of the first enabled one, and the result is
 * null when no option is enabled.
 */
internal fun cinematicPanelInitialOption(options: List<CinematicOption>): String? =
    (options.firstOrNull { it.selected && it.enabled } ?: options.firstOrNull { it.enabled })?.id
