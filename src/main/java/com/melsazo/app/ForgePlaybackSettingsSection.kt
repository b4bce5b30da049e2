/*
 * Renders the playback settings section and writes every change straight to a
 * PlayerPreferencesRepository. Device and account preferences come from two repository flows, held
 * as Compose state, so every row reflects whatever the repository last emitted. Tapping a selector
 * or reset row only records which dialog is open, in `pick` or `resetChoice`. A single dialog
 * block below the rows turns that state into a picker or confirmation. Closing any dialog stores
 * the triggering row's index in `restoreFocusTo`, and a LaunchedEffect moves focus back to that
 * row, so each row's focus index and its dialog's restore index must stay in step.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.settings.ForgePlaybackEdits
import com.melsazo.app.settings.ForgePlaybackOptions
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.player.AccountPlayerPreferences
import com.melsazo.app.shared.preferences.player.DevicePlayerPreferences
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository
import com.melsazo.app.shared.preferences.player.SubtitleEdgeStyle
import com.melsazo.app.shared.preferences.player.SubtitleStylePreferences
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The device/account player-preferences section. Picture mode, skip intervals,
 * and the subtitle style are device-scoped; subtitle mode and preferred languages are
 * account-scoped and shown only once a connection exists. Every value persists at once through
 * the shared preferences repository — there is no save step.
 *
 * Reset actions offer two explicit choices and never run until confirmed.
 */
@Composable
fun PlaybackSection(
    repository: PlayerPreferencesRepository,
    connectionId: ConnectionId?,
    connectionName: String?,
    entry: FocusRequester,
) {
    // Writes run in this composition-bound scope, so an update still in flight is cancelled if the
    // section leaves composition.
    val scope = rememberCoroutineScope()
    // The flow is remembered per repository so recomposition does not resubscribe; default device
    // preferences are shown until the first emission arrives.
    val device by remember(repository) { repository.observeDevice() }.collectAsState(
        initial = DevicePlayerPreferences(),
    )
    // Keyed on both repository and connectionId so switching connections swaps the flow; with no
    // connection a single default value is emitted and nothing is read from the repository.
    val account by remember(repository, connectionId) {
        if (connectionId == null) {
            flowOf(AccountPlayerPreferences())
        } else {
            repository.observeAccount(connectionId)
        }
    }.collectAsState(initial = AccountPlayerPreferences())

    val style = device.subtitleStyle
    // When this is false the five custom-style selectors below are disabled and carry the inactive
    // note instead of a description.
    val styleActive = ForgePlaybackEdits.customStyleApplies(style)

    // Which picker dialog is open; a single nullable value means at most one picker can be shown,
    // and null means none.
    var pick by remember { mutableStateOf<PlaybackPick?>(null) }
    // Which reset confirmation is pending; nothing is reset until the dialog's confirm callback
    // runs.
    var resetChoice by remember { mutableStateOf<PlaybackReset?>(null) }
    // Focus target to restore after a selector closes (the triggering row).
    var restoreFocusTo by remember { mutableStateOf<Int?>(null) }

    val rowCount = 17
    // Requesters are created once and looked up by row index; every index used below must be
    // within this list's size.
    val focusRequesters = remember { List(rowCount) { FocusRequester() } }
    // Index 0 uses the caller's entry requester, so the caller focusing `entry` lands on the
    // picture-mode row and restoring row 0 targets the same node.
    fun rowFocus(index: Int): FocusRequester =
        if (index == 0) entry else focusRequesters[index]

    // Restore focus to the row whose dialog just closed.
    LaunchedEffect(restoreFocusTo) {
        // The effect relaunches whenever the index changes; runCatching absorbs the exception
        // requestFocus throws when the requester is not attached, as happens for account rows
        // after the connection disappears.
        restoreFocusTo?.let { index ->
            runCatching { rowFocus(index).requestFocus() }
            // Clearing the index lets the same row be restored again later, since setting an
            // unchanged value would not relaunch the effect; the relaunch with null does nothing.
            restoreFocusTo = null
        }
    }

    // Fire-and-forget: the screen does not change here, only when the device flow emits the
    // transformed value.
    fun updateDevice(transform: (DevicePlayerPreferences) -> DevicePlayerPreferences) {
        scope.launch { repository.updateDevice(transform) }
    }
    // Style edits are routed through ForgePlaybackEdits.style, which applies the transform to the
    // device preferences' subtitle style.
    fun updateStyle(transform: (SubtitleStylePreferences) -> SubtitleStylePreferences) =
        updateDevice { ForgePlaybackEdits.style(it, transform) }
    fun updateAccount(transform: (AccountPlayerPreferences) -> AccountPlayerPreferences) {
        // Without a connection there is no account to write, so the edit is silently dropped.
        val id = connectionId ?: return
        scope.launch { repository.updateAccount(id, transform) }
    }

    // These label builders are composable because stringResource needs composition; the same
    // lambdas format row values and serve as dialog value labels.
    val seconds = @Composable { s: Int -> stringResource(R.string.settings_playback_seconds, s) }
    val percent = @Composable { p: Int -> stringResource(R.string.settings_playback_percent, p) }
    val none = stringResource(R.string.settings_playback_language_none)
    // Resolution order is a known resource label for the code, then the raw code itself, then the
    // "none" string; for example a null code shows the none text, and a code with no label
    // resource is shown as typed.
    val languageLabel = @Composable { code: String? ->
        ForgePlaybackOptions.languageLabelRes(code)?.let { stringResource(it) } ?: code ?: none
    }
    // Read once here so the style rows below can reuse it without repeated lookups.
    val inactiveNote = stringResource(R.string.settings_playback_style_inactive)

    // Device-scoped rows use focus indices 0 to 2, which the matching dialogs restore to on close.
    SettingSection(title = stringResource(R.string.settings_playback_device_header)) {
        Text(
            stringResource(R.string.settings_playback_device_note),
            style = ForgeCinematicType.caption,
        )
        // The shown value is the label resource for the current picture mode, recomputed whenever
        // the device flow emits.
        SettingSelector(
            label = stringResource(R.string.settings_playback_picture_mode),
            value = stringResource(ForgePlaybackOptions.pictureLabelRes(device.pictureMode)),
            onClick = { pick = PlaybackPick.Picture },
            modifier = Modifier.focusRequester(rowFocus(0)),
            description = stringResource(R.string.settings_playback_picture_mode_desc),
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_skip_back),
            value = seconds(device.skipBackwardSeconds),
            onClick = { pick = PlaybackPick.SkipBack },
            modifier = Modifier.focusRequester(rowFocus(1)),
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_skip_forward),
            value = seconds(device.skipForwardSeconds),
            onClick = { pick = PlaybackPick.SkipForward },
            modifier = Modifier.focusRequester(rowFocus(2)),
            description = stringResource(R.string.settings_playback_skip_desc),
        )
    }

    SettingSection(title = stringResource(R.string.settings_playback_style_header)) {
        // The switch at index 3 toggles in place with no dialog, so nothing ever restores focus to
        // it.
        SettingSwitch(
            label = stringResource(R.string.settings_playback_original_style),
            description = stringResource(R.string.settings_playback_original_style_desc),
            checked = style.useOriginalStyle,
            onCheckedChange = { checked -> updateStyle { it.copy(useOriginalStyle = checked) } },
            modifier = Modifier.focusRequester(rowFocus(3)),
        )
        // Null when the custom style is active, so enabled selectors show no description.
        val inactive = inactiveNote.takeUnless { styleActive }
        SettingSelector(
            label = stringResource(R.string.settings_playback_size),
            value = percent(style.sizePercent),
            onClick = { pick = PlaybackPick.Size },
            modifier = Modifier.focusRequester(rowFocus(4)),
            description = inactive,
            enabled = styleActive,
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_text_color),
            value = stringResource(ForgePlaybackOptions.textColorLabelRes(style.textColor)),
            onClick = { pick = PlaybackPick.TextColor },
            modifier = Modifier.focusRequester(rowFocus(5)),
            description = inactive,
            enabled = styleActive,
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_bg_color),
            value = stringResource(ForgePlaybackOptions.backgroundLabelRes(style.backgroundColor)),
            onClick = { pick = PlaybackPick.BgColor },
            modifier = Modifier.focusRequester(rowFocus(6)),
            description = inactive,
            enabled = styleActive,
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_bg_opacity),
            value = percent(style.backgroundOpacityPercent),
            onClick = { pick = PlaybackPick.Opacity },
            modifier = Modifier.focusRequester(rowFocus(7)),
            description = inactive,
            enabled = styleActive,
        )
        SettingSelector(
            label = stringResource(R.string.settings_playback_edge),
            value = stringResource(ForgePlaybackOptions.edgeLabelRes(style.edgeStyle)),
            onClick = { pick = PlaybackPick.Edge },
            modifier = Modifier.focusRequester(rowFocus(8)),
            description = inactive,
            enabled = styleActive,
        )
        // The preview takes the same style value as the rows, so it redraws as soon as a style
        // write comes back through the flow.
        SubtitlePreview(style)
    }

    SettingSection(title = stringResource(R.string.settings_playback_account_header)) {
        // Without a connection only this message appears and none of the account rows or their
        // focus targets are composed.
        if (connectionId == null) {
            Text(stringResource(R.string.settings_playback_account_none), style = ForgeCinematicType.body)
        } else {
            // The note naming the connection is skipped when no name was passed, even though the
            // account rows still appear.
            connectionName?.let { name ->
                Text(
                    stringResource(R.string.settings_playback_account_note, name),
                    style = ForgeCinematicType.caption,
                )
            }
            // Account-scoped selectors use focus indices 9 to 11.
            SettingSelector(
                label = stringResource(R.string.settings_playback_audio_language),
                value = languageLabel(account.audioLanguage),
                onClick = { pick = PlaybackPick.AudioLanguage },
                modifier = Modifier.focusRequester(rowFocus(9)),
                description = stringResource(R.string.settings_playback_audio_language_desc),
            )
            SettingSelector(
                label = stringResource(R.string.settings_playback_subtitle_mode),
                value = stringResource(ForgePlaybackOptions.subtitleModeLabelRes(account.subtitleMode)),
                onClick = { pick = PlaybackPick.SubtitleMode },
                modifier = Modifier.focusRequester(rowFocus(10)),
                description = stringResource(R.string.settings_playback_subtitle_mode_desc),
            )
            SettingSelector(
                label = stringResource(R.string.settings_playback_subtitle_language),
                value = languageLabel(account.subtitleLanguage),
                onClick = { pick = PlaybackPick.SubtitleLanguage },
                modifier = Modifier.focusRequester(rowFocus(11)),
                description = stringResource(R.string.settings_playback_subtitle_language_desc),
            )
            // This switch has no focus requester and no dialog; each toggle is written through
            // updateAccount at once.
            SettingSwitch(
                label = stringResource(R.string.settings_playback_autoplay_next_episode),
                checked = account.autoplayNextEpisode,
                onCheckedChange = { checked -> updateAccount { it.copy(autoplayNextEpisode = checked) } },
            )
        }
    }

    SettingSection(title = null) {
        // The device reset row is always present at focus index 12.
        SettingRow(
            title = stringResource(R.string.settings_playback_reset_device),
            onClick = { resetChoice = PlaybackReset.Device },
            modifier = Modifier.focusRequester(rowFocus(12)),
        )
        // The account reset row at index 13 exists only with a connection, matching
        // updateAccount's own requirement.
        if (connectionId != null) {
            SettingRow(
                title = stringResource(R.string.settings_playback_reset_account),
                onClick = { resetChoice = PlaybackReset.Account },
                modifier = Modifier.focusRequester(rowFocus(13)),
            )
        }
    }

    // Each branch shows one picker; on select it writes the value, closes the picker and restores
    // focus to its row, while dismiss only closes and restores.
    pick?.let { open ->
        when (open) {
            // currentValue comes from the latest device emission, so the picker marks what is
            // actually stored rather than a local copy.
            PlaybackPick.Picture -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_picture_mode),
                options = ForgePlaybackOptions.pictureModes,
                currentValue = device.pictureMode,
                valueLabel = { stringResource(ForgePlaybackOptions.pictureLabelRes(it)) },
                onSelect = { selected ->
                    updateDevice { it.copy(pictureMode = selected) }
                    pick = null; restoreFocusTo = 0
                },
                onDismiss = { pick = null; restoreFocusTo = 0 },
            )
            // Skip intervals store the selected seconds value directly; the same seconds lambda
            // labels each option.
            PlaybackPick.SkipBack -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_skip_back),
                options = ForgePlaybackOptions.skipBackward,
                currentValue = device.skipBackwardSeconds,
                valueLabel = seconds,
                onSelect = { selected ->
                    updateDevice { it.copy(skipBackwardSeconds = selected) }
                    pick = null; restoreFocusTo = 1
                },
                onDismiss = { pick = null; restoreFocusTo = 1 },
            )
            PlaybackPick.SkipForward -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_skip_forward),
                options = ForgePlaybackOptions.skipForward,
                currentValue = device.skipForwardSeconds,
                valueLabel = seconds,
                onSelect = { selected ->
                    updateDevice { it.copy(skipForwardSeconds = selected) }
                    pick = null; restoreFocusTo = 2
                },
                onDismiss = { pick = null; restoreFocusTo = 2 },
            )
            // The style pickers from here to Edge write through updateStyle and restore to indices
            // 4 to 8, matching their rows.
            PlaybackPick.Size -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_size),
                options = ForgePlaybackOptions.sizePercents,
                currentValue = style.sizePercent,
                valueLabel = percent,
                onSelect = { selected ->
                    updateStyle { it.copy(sizePercent = selected) }
                    pick = null; restoreFocusTo = 4
                },
                onDismiss = { pick = null; restoreFocusTo = 4 },
            )
            PlaybackPick.TextColor -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_text_color),
                options = ForgePlaybackOptions.textColors,
                currentValue = style.textColor,
                valueLabel = { stringResource(ForgePlaybackOptions.textColorLabelRes(it)) },
                onSelect = { selected ->
                    updateStyle { it.copy(textColor = selected) }
                    pick = null; restoreFocusTo = 5
                },
                onDismiss = { pick = null; restoreFocusTo = 5 },
            )
            PlaybackPick.BgColor -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_bg_color),
                options = ForgePlaybackOptions.backgroundColors,
                currentValue = style.backgroundColor,
                valueLabel = { stringResource(ForgePlaybackOptions.backgroundLabelRes(it)) },
                onSelect = { selected ->
                    updateStyle { it.copy(backgroundColor = selected) }
                    pick = null; restoreFocusTo = 6
                },
                onDismiss = { pick = null; restoreFocusTo = 6 },
            )
            PlaybackPick.Opacity -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_bg_opacity),
                options = ForgePlaybackOptions.opacityPercents,
                currentValue = style.backgroundOpacityPercent,
                valueLabel = percent,
                onSelect = { selected ->
                    updateStyle { it.copy(backgroundOpacityPercent = selected) }
                    pick = null; restoreFocusTo = 7
                },
                onDismiss = { pick = null; restoreFocusTo = 7 },
            )
            PlaybackPick.Edge -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_edge),
                options = ForgePlaybackOptions.edgeStyles,
                currentValue = style.edgeStyle,
                valueLabel = { stringResource(ForgePlaybackOptions.edgeLabelRes(it)) },
                onSelect = { selected ->
                    updateStyle { it.copy(edgeStyle = selected) }
                    pick = null; restoreFocusTo = 8
                },
                onDismiss = { pick = null; restoreFocusTo = 8 },
            )
            // Language edits go through ForgePlaybackEdits.audioLanguage instead of a plain copy,
            // and the options list is built with the current code passed in.
            PlaybackPick.AudioLanguage -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_audio_language),
                options = ForgePlaybackOptions.languageChoices(account.audioLanguage),
                currentValue = account.audioLanguage,
                valueLabel = languageLabel,
                onSelect = { selected ->
                    updateAccount { ForgePlaybackEdits.audioLanguage(it, selected) }
                    pick = null; restoreFocusTo = 9
                },
                onDismiss = { pick = null; restoreFocusTo = 9 },
            )
            // Subtitle mode is the one account picker that writes with a plain copy of the chosen
            // value.
            PlaybackPick.SubtitleMode -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_subtitle_mode),
                options = ForgePlaybackOptions.subtitleModes,
                currentValue = account.subtitleMode,
                valueLabel = { stringResource(ForgePlaybackOptions.subtitleModeLabelRes(it)) },
                onSelect = { selected ->
                    updateAccount { it.copy(subtitleMode = selected) }
                    pick = null; restoreFocusTo = 10
                },
                onDismiss = { pick = null; restoreFocusTo = 10 },
            )
            // Mirrors the audio-language picker but writes through
            // ForgePlaybackEdits.subtitleLanguage and restores to index 11.
            PlaybackPick.SubtitleLanguage -> SettingSelectorDialog(
                title = stringResource(R.string.settings_playback_subtitle_language),
                options = ForgePlaybackOptions.languageChoices(account.subtitleLanguage),
                currentValue = account.subtitleLanguage,
                valueLabel = languageLabel,
                onSelect = { selected ->
                    updateAccount { ForgePlaybackEdits.subtitleLanguage(it, selected) }
                    pick = null; restoreFocusTo = 11
                },
                onDismiss = { pick = null; restoreFocusTo = 11 },
            )
        }
    }
    // Any value other than Device is treated as an account reset for title, message, action and
    // focus target.
    resetChoice?.let { reset ->
        val isDevice = reset == PlaybackReset.Device
        // Closing the dialog and scheduling focus happen before the write is launched, so the
        // dialog disappears without waiting for the repository.
        SettingConfirmationDialog(
            title = stringResource(
                if (isDevice) R.string.settings_playback_reset_device_title
                else R.string.settings_playback_reset_account_title,
            ),
            message = stringResource(
                if (isDevice) R.string.settings_playback_reset_device_msg
                else R.string.settings_playback_reset_account_msg,
            ),
            confirmLabel = stringResource(R.string.settings_playback_reset_action),
            onConfirm = {
                resetChoice = null
                restoreFocusTo = if (isDevice) 12 else 13
                scope.launch {
                    // A device reset replaces the whole device record, subtitle style included,
                    // with a freshly constructed default.
                    if (isDevice) {
                        repository.updateDevice { DevicePlayerPreferences() }
                    } else {
                        // If the connection went away while the dialog was open, the account reset
                        // does nothing.
                        connectionId?.let {
                            repository.updateAccount(it) { AccountPlayerPreferences() }
                        }
                    }
                }
            },
            onDismiss = {
                resetChoice = null
                restoreFocusTo = if (isDevice) 12 else 13
            },
            destructive = true,
        )
    }
}

/** A live preview band of the configured subtitle style. */
@Composable
private fun SubtitlePreview(style: SubtitleStylePreferences) {
    // Draws a card with a header and either a note about original styling or a sample line
    // rendered with the chosen size, colors and edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ForgeCinematicColors.surface1, RoundedCornerShape(ForgeCinematicShapes.card))
            .padding(ForgeCinematicSpacing.s18),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
    ) {
        Text(
            stringResource(R.string.settings_playback_preview_header).uppercase(),
            style = ForgeCinematicType.eyebrow,
        )
        // With original styling on, the custom fields are ignored here and only the explanatory
        // text appears.
        if (style.useOriginalStyle) {
            Text(
                stringResource(R.string.settings_playback_preview_original),
                style = ForgeCinematicType.body,
            )
        } else {
            // The `when` covers each SubtitleEdgeStyle case shown; None yields no shadow, so the
            // text is drawn plain.
            val edgeShadow = when (style.edgeStyle) {
                SubtitleEdgeStyle.None -> null
                // A zero offset with a wide blur spreads the shadow evenly round every glyph,
                // which reads as an outline.
                SubtitleEdgeStyle.Outline -> Shadow(
                    color = androidx.compose.ui.graphics.Color.Black, offset = Offset.Zero, blurRadius = 6f,
                )
                // Offset down and right by 3 pixels with a light blur gives a conventional drop
                // shadow.
                SubtitleEdgeStyle.DropShadow -> Shadow(
                    color = androidx.compose.ui.graphics.Color.Black, offset = Offset(3f, 3f), blurRadius = 3f,
                )
                // A negative offset puts a tight shadow up and left of the glyphs, while Depressed
                // below uses the mirrored positive offset.
                SubtitleEdgeStyle.Raised -> Shadow(
                    color = androidx.compose.ui.graphics.Color.Black, offset = Offset(-2f, -2f), blurRadius = 1f,
                )
                SubtitleEdgeStyle.Depressed -> Shadow(
                    color = androidx.compose.ui.graphics.Color.Black, offset = Offset(2f, 2f), blurRadius = 1f,
                )
            }
            // A fixed backdrop color stands in for video so the text and background colors can be
            // judged against it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(androidx.compose.ui.graphics.Color(0xFF263447), RoundedCornerShape(8.dp))
                    .padding(vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Size scales a 20sp base and 26sp line height by the percentage; for example 150
                // percent gives 30sp text on 39sp lines, and 50 percent gives 10sp on 13sp.
                Text(
                    text = stringResource(R.string.settings_playback_preview_text),
                    style = ForgeCinematicType.titleM.copy(
                        color = androidx.compose.ui.graphics.Color(style.textColor.rgb or 0xFF000000.toInt()),
                        fontSize = (20f * style.sizePercent / 100f).sp,
                        shadow = edgeShadow,
                        textAlign = TextAlign.Center,
                        lineHeight = (26f * style.sizePercent / 100f).sp,
                    ),
                    modifier = Modifier
                        .background(
                            androidx.compose.ui.graphics.Color(style.backgroundColor.rgb or 0xFF000000.toInt())
                                .copy(alpha = ForgePlaybackEdits.previewBackgroundAlpha(style)),
                            RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                )
            }
        }
    }
}
