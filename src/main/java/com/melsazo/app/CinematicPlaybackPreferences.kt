/*
 * Turns stored player and subtitle preferences into player settings, and builds the rows of a
 * cinematic subtitle style menu. ApplyCinematicPlaybackPreferences watches the player's capability
 * snapshot together with device and account preferences. It pushes picture scale, skip jumps,
 * subtitle style and language choices to the controller for the attempt that snapshot describes.
 * The menu functions emit CinematicOption ids such as "size:120" or "color:<name>", which
 * applyCinematicOption parses back into an updated SubtitleStylePreferences.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.BackwardJump
import com.melsazo.app.playback.ForwardJump
import com.melsazo.app.playback.PictureScale
import com.melsazo.app.playback.PlaybackLanguages
import com.melsazo.app.playback.SubtitleEdge
import com.melsazo.app.playback.SubtitleTextStyle
import com.melsazo.app.playback.VodJumps
import com.melsazo.app.settings.ForgePlaybackOptions
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.player.DevicePlayerPreferences
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.preferences.player.SubtitleBackgroundColor
import com.melsazo.app.shared.preferences.player.SubtitleEdgeStyle
import com.melsazo.app.shared.preferences.player.SubtitleMode
import com.melsazo.app.shared.preferences.player.SubtitleStylePreferences
import com.melsazo.app.shared.preferences.player.SubtitleTextColor
import kotlinx.coroutines.flow.combine

/** Maps the stored skip seconds onto the matching jump presets; throws if none matches. */
internal fun DevicePlayerPreferences.vodJumps(): VodJumps =
    VodJumps(
        backward = BackwardJump.entries.first { it.seconds == skipBackwardSeconds },
        forward = ForwardJump.entries.first { it.seconds == skipForwardSeconds },
    )

/**
 * Returns null while the original style is kept, so the player uses its own styling. Otherwise it
 * builds explicit ARGB colors from the stored percentages and enums.
 */
internal fun SubtitleStylePreferences.playerStyle(): SubtitleTextStyle? =
    if (useOriginalStyle) {
        null
    } else {
        // Converts a 0..100 percent to a 0..255 alpha, rounding half up. For example, 75 gives
        // (19125 + 50) / 100 = 191, 50 gives 128, 100 gives 255 and 0 gives 0.
        val alpha = (backgroundOpacityPercent * 255 + 50) / 100
        // Text is forced fully opaque by the 0xFF alpha byte, and the background takes the
        // computed alpha in its top byte. Any edge style other than None adds a black outline. The
        // edge is looked up by name, so SubtitleEdge.valueOf throws if it lacks a constant with
        // the same name.
        SubtitleTextStyle(
            relativeSize = sizePercent / 100f,
            foregroundArgb = 0xFF000000.toInt() or textColor.rgb,
            backgroundArgb = (alpha shl 24) or backgroundColor.rgb,
            outlineArgb = if (edgeStyle != SubtitleEdgeStyle.None) 0xFF000000.toInt() else null,
            edge = SubtitleEdge.valueOf(edgeStyle.name),
        )
    }

/**
 * Side-effect-only composable that keeps the player aligned with stored preferences while it stays
 * in composition.
 */
@Composable
internal fun ApplyCinematicPlaybackPreferences(
    controller: AndroidPlayerController,
    repository: PlayerPreferencesRepository?,
    account: ConnectionId?,
) {
    // Keyed on all three arguments, so collection restarts whenever any of them changes.
    LaunchedEffect(controller, repository, account) {
        // With no repository or account, nothing is collected or applied.
        if (repository == null || account == null) return@LaunchedEffect
        // combine emits only after each flow has produced a value, and then again on every later
        // emission from any of them.
        combine(
            controller.capabilities.state,
            repository.observeDevice(),
            repository.observeAccount(account),
        ) { capabilities, device, accountPrefs -> Triple(capabilities, device, accountPrefs) }
            .collect { (snapshot, device, accountPrefs) ->
                if (snapshot == null) return@collect
                // account is non-null here, so this reduces to requiring the controller's
                // authorized connection to equal it. If the controller has no authorized
                // connection, the emission is skipped.
                val currentAccount = controller.authorizedConnectionId()
                val accountIsCurrent =
                    if (currentAccount == null) account == null else account != null && currentAccount == account
                if (!accountIsCurrent) return@collect
                // Every setter below receives this attempt, and nothing is applied once the
                // capabilities no longer accept it.
                val attempt = snapshot.attempt
                if (!controller.capabilities.accepts(attempt)) return@collect

                // valueOf throws if PictureScale has no constant named like the stored mode. The
                // scale is set only when it is offered and differs from the current one, which
                // avoids repeating the call on every emission.
                val picture = PictureScale.valueOf(device.pictureMode.name)
                if (picture in snapshot.pictureScales && snapshot.pictureScale != picture) {
                    controller.capabilities.setScale(attempt, picture)
                }
                // vodJumps throws NoSuchElementException if the stored seconds match no preset. A
                // null jumps value in the snapshot means jumps are not set.
                val jumps = device.vodJumps()
                if (snapshot.jumps != null && snapshot.jumps != jumps) {
                    controller.capabilities.setJumps(attempt, jumps)
                }
                val style = device.subtitleStyle.playerStyle()
                // A null style is compared too, so turning on the original style sends null to the
                // player.
                if (snapshot.canStyleSubtitles && snapshot.effectiveSubtitleStyle != style) {
                    controller.capabilities.setSubtitleStyle(attempt, style)
                }
                // Runs on every accepted emission. A missing language becomes an empty list.
                controller.applyLanguagePreferences(
                    attempt,
                    PlaybackLanguages(
                        audio = listOfNotNull(accountPrefs.audioLanguage),
                        subtitles = listOfNotNull(accountPrefs.subtitleLanguage),
                    ),
                )
                // The flag is true only when the account's subtitle mode is Off.
                controller.applySubtitleDefault(
                    attempt,
                    accountPrefs.subtitleMode == SubtitleMode.Off,
                )
            }
    }
}

/** Hub rows with whether each is enabled; style rows are disabled while the original style is used. */
internal fun cinematicSubtitleHubRows(style: SubtitleStylePreferences): List<Pair<String, Boolean>> {
    // List order is the menu order. Style rows are disabled while the original style is used.
    // Every key must exist in the titles map, because getValue throws on a missing key.
    val custom = !style.useOriginalStyle
    return listOf(
        "toggle:original" to true,
        "open:size" to custom,
        "open:color" to custom,
        "toggle:background" to custom,
        "open:background" to custom,
        "open:opacity" to custom,
        "open:edge" to custom,
        "restore" to true,
        "back" to true,
    )
}

@Composable
internal fun cinematicSubtitleHub(style: SubtitleStylePreferences): List<CinematicOption> {
    val options = ForgePlaybackOptions
    val enabled = stringResource(R.string.settings_cin_switch_on)
    val disabled = stringResource(R.string.settings_cin_switch_off)
    val titles =
        mapOf(
            "toggle:original" to stringResource(R.string.settings_playback_original_style),
            "open:size" to stringResource(R.string.settings_playback_size),
            "open:color" to stringResource(R.string.settings_playback_text_color),
            "toggle:background" to stringResource(R.string.cplayer_style_bg_enabled),
            "open:background" to stringResource(R.string.settings_playback_bg_color),
            "open:opacity" to stringResource(R.string.settings_playback_bg_opacity),
            "open:edge" to stringResource(R.string.cplayer_style_text_outline),
            "restore" to stringResource(R.string.cplayer_style_restore),
            "back" to stringResource(R.string.cplayer_action_back),
        )
    // restore and back have no value here, so values[key] yields null for those rows. The
    // background toggle reads as off whenever opacity is 0 or below.
    val values =
        mapOf(
            "toggle:original" to if (style.useOriginalStyle) enabled else disabled,
            "open:size" to ForgeFormats.percent(style.sizePercent),
            "open:color" to stringResource(options.textColorLabelRes(style.textColor)),
            "toggle:background" to if (style.backgroundOpacityPercent <= 0) disabled else enabled,
            "open:background" to stringResource(options.backgroundLabelRes(style.backgroundColor)),
            "open:opacity" to ForgeFormats.percent(style.backgroundOpacityPercent),
            "open:edge" to stringResource(options.edgeLabelRes(style.edgeStyle)),
        )
    return cinematicSubtitleHubRows(style).map { (key, rowEnabled) ->
        CinematicOption(key, titles.getValue(key), values[key], enabled = rowEnabled)
    }
}

/**
 * Returns the panel title and its choices. Panels not listed yield an empty title and an empty
 * list.
 */
@Composable
internal fun cinematicSubtitleValues(
    panel: CinematicPanel,
    style: SubtitleStylePreferences,
): Pair<String, List<CinematicOption>> {
    val options = ForgePlaybackOptions
    return when (panel) {
        CinematicPanel.StyleSize ->
            stringResource(R.string.settings_playback_size) to
                (options.sizePercents + style.sizePercent).distinct().sorted().map {
                    CinematicOption("size:$it", ForgeFormats.percent(it), selected = it == style.sizePercent)
                }
        CinematicPanel.StyleTextColor ->
            stringResource(R.string.settings_playback_text_color) to
                options.textColors.map {
                    CinematicOption("color:${it.name}", stringResource(options.textColorLabelRes(it)), selected = it == style.textColor)
                }
        CinematicPanel.StyleBackgroundColor ->
            stringResource(R.string.settings_playback_bg_color) to
                options.backgroundColors.map {
                    CinematicOption("background:${it.name}", stringResource(options.backgroundLabelRes(it)), selected = it == style.backgroundColor)
                }
        CinematicPanel.StyleOpacity ->
            stringResource(R.string.settings_playback_bg_opacity) to
                (options.opacityPercents + style.backgroundOpacityPercent).distinct().sorted().map {
                    CinematicOption("opacity:$it", ForgeFormats.percent(it), selected = it == style.backgroundOpacityPercent)
                }
        CinematicPanel.StyleEdge ->
            stringResource(R.string.cplayer_style_text_outline) to
                options.edgeStyles.map {
                    CinematicOption("edge:${it.name}", stringResource(options.edgeLabelRes(it)), selected = it == style.edgeStyle)
                }
        else -> "" to emptyList()
    }
}

internal fun SubtitleStylePreferences.applyCinematicOption(id: String): SubtitleStylePreferences {
    // These ids apply even while the original style is used, except the background toggle, which
    // does nothing then. The toggle switches opacity between 0 and CinematicBackgroundOnOpacity,
    // and "restore" returns the defaults.
    when (id) {
        "toggle:original" -> return copy(useOriginalStyle = !useOriginalStyle)
        "toggle:background" -> return if (useOriginalStyle) this else copy(backgroundOpacityPercent = if (backgroundOpacityPercent > 0) 0 else CinematicBackgroundOnOpacity)
        "restore" -> return SubtitleStylePreferences()
        "original", "custom" -> return copy(useOriginalStyle = id == "original")
    }
    // Value ids such as "size:120" change nothing while the original style is kept.
    if (useOriginalStyle) return this
    // An id without ':' keeps the whole string here and falls to the else branch. Out-of-range
    // numbers, non-numbers and unknown names also return the style unchanged; for example,
    // "size:250" is outside 50..200 and is ignored.
    val value = id.substringAfter(':')
    return when (id.substringBefore(':')) {
        "size" -> value.toIntOrNull()?.takeIf { it in 50..200 }?.let { copy(sizePercent = it) } ?: this
        "color" -> SubtitleTextColor.entries.find { it.name == value }?.let { copy(textColor = it) } ?: this
        "background" -> SubtitleBackgroundColor.entries.find { it.name == value }?.let { copy(backgroundColor = it) } ?: this
        "opacity" -> value.toIntOrNull()?.takeIf { it in 0..100 }?.let { copy(backgroundOpacityPercent = it) } ?: this
        "edge" -> SubtitleEdgeStyle.entries.find { it.name == value }?.let { copy(edgeStyle = it) } ?: this
        else -> this
    }
}

/** Background opacity applied when the background toggle switches it on. */
const val CinematicBackgroundOnOpacity = 75
