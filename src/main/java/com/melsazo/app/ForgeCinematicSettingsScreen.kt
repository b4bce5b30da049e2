/*
 * Builds the TV settings screen as two panes: a list of sections on the left and a detail pane on
 * the right that shows the selected section. The caller decides which sections appear by which
 * callbacks and repositories it passes in. The selected section id survives recreation through
 * rememberSaveable. Focus moves between the panes through one FocusRequester per section row and a
 * single detailEntry requester, which each section attaches to one of its controls. A language
 * change goes through a selector dialog and then, if the change flow asks for it, a confirmation
 * dialog; closing either dialog bumps a counter that puts focus back in the detail pane.
 */
package com.melsazo.app

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.AppLanguage
import com.melsazo.app.settings.ForgeAboutInfo
import com.melsazo.app.settings.ForgeGeneralPreferences
import com.melsazo.app.settings.ForgeGeneralSetting
import com.melsazo.app.settings.ForgeLanguageChangeFlow
import com.melsazo.app.settings.ForgeLanguageOptions
import com.melsazo.app.settings.ForgeSettingsAvailability
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.settings.ForgeSettingsSections
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.player.PlayerPreferencesRepository

/**
 * A nullable callback here also turns a feature on or off: passing null removes the matching
 * section or row. entry gives an outer screen a way to pull focus into the section list through
 * entry.action.
 */
@Composable
fun ForgeCinematicSettingsScreen(
    preferences: ForgeGeneralPreferences,
    onPreferenceChange: (ForgeGeneralSetting, Boolean) -> Unit,
    onLanguageChanged: (AppLanguage) -> Unit,
    onNavigateToRail: () -> Unit,
    modifier: Modifier = Modifier,
    wiredGeneralSettings: Set<ForgeGeneralSetting> = emptySet(),
    onOpenConnections: (() -> Unit)? = null,
    onOpenThirdPartyLicenses: (() -> Unit)? = null,
    entry: ForgeSettingsEntryHandle = remember { ForgeSettingsEntryHandle() },
    initialSection: ForgeSettingsSectionId = ForgeSettingsSectionId.Language,
    languageGateway: ForgeLanguageGateway = LocalContext.current.let { remember(it) { AndroidForgeLanguageGateway(it) } },
    about: ForgeAboutInfo = rememberForgeAboutInfo(),
    onSectionChanged: (ForgeSettingsSectionId) -> Unit = {},
    onOpenCategoryManager: (() -> Unit)? = null,
    onOpenParental: (() -> Unit)? = null,
    restoreLibraryFocus: Boolean = false,
    onLibraryFocusRestored: () -> Unit = {},
    playerPreferences: PlayerPreferencesRepository? = null,
    playbackConnectionId: ConnectionId? = null,
    playbackConnectionName: String? = null,
) {
    // Only sections backed by a callback or repository are offered.
    val availability = ForgeSettingsAvailability(
        wiredGeneralSettings = wiredGeneralSettings,
        hasConnectionsEntry = onOpenConnections != null,
        hasThirdPartyLicenses = onOpenThirdPartyLicenses != null,
        hasCategoryManager = onOpenCategoryManager != null,
        hasPlayback = playerPreferences != null,
    )
    // Rebuilt from availability on every recomposition. The selected index and the list of row
    // focus requesters below are both positions in this list.
    val sections = ForgeSettingsSections.available(availability)
    var selectedId by rememberSaveable { mutableStateOf(initialSection) }
    // Falls back to the first offered section when the saved id is not in the list, for example
    // when initialSection is Playback but playerPreferences is null. first() throws on an empty
    // list, so at least one section must be available.
    val selected = sections.firstOrNull { it.id == selectedId } ?: sections.first()
    val selectedIndex = sections.indexOf(selected)
    // Lets the effect below call the newest callback without restarting when only the lambda
    // instance changes.
    val latestOnSectionChanged by rememberUpdatedState(onSectionChanged)
    // Runs once for each distinct selected id, including the first composition, so the caller also
    // hears about the starting section.
    LaunchedEffect(selected.id) {
        latestOnSectionChanged(selected.id)
    }
    // Keyed on the count alone. If the section list changes but keeps the same size, the existing
    // requesters are reused and matched to rows by index.
    val sectionFocusers = remember(sections.size) {
        List(sections.size) { FocusRequester() }
    }
    val detailEntry = remember { FocusRequester() }
    var contentHasFocus by remember { mutableStateOf(false) }
    // The entry.action lambda lives as long as sectionFocusers, so it reads this state to reach
    // the row that is selected at call time, not when the lambda was made.
    val currentIndex by rememberUpdatedState(selectedIndex)
    // The entry handle moves focus onto the currently selected section row.
    DisposableEffect(sectionFocusers) {
        // requestFocus throws when its requester is not attached to a composed node; runCatching
        // turns such a call into a no-op.
        entry.action = { runCatching { sectionFocusers[currentIndex].requestFocus() } }
        // Clearing the action on dispose keeps the handle from calling requesters of a screen that
        // has left composition.
        onDispose { entry.action = null }
    }
    // Read from the gateway once. After that it changes only through the change flow's onChanged
    // callback.
    var languageSelection by remember { mutableStateOf(languageGateway.preference()) }
    // Asked again whenever the selection changes, so the System description shows what the gateway
    // resolves after a save.
    val effectiveLanguage = remember(languageSelection) { languageGateway.effective() }
    var selectorOpen by remember { mutableStateOf(false) }
    var pendingLanguage by remember { mutableStateOf<AppLanguage?>(null) }
    var languageSaved by remember { mutableStateOf(false) }
    // A counter rather than a boolean, so every increment restarts the effect keyed on it, even
    // several in a row.
    var restoreTick by remember { mutableIntStateOf(0) }
    val currentOnLanguageChanged by rememberUpdatedState(onLanguageChanged)
    // Built once per gateway. persist writes through the gateway. onChanged updates the local
    // selection, sets the saved flag that LanguageSection shows as a caption, and passes the
    // language on to the caller.
    val languageFlow = remember(languageGateway) {
        ForgeLanguageChangeFlow(
            persist = { language -> languageGateway.set(language) },
            onChanged = { selectedLanguage ->
                languageSelection = selectedLanguage
                languageSaved = true
                currentOnLanguageChanged(selectedLanguage)
            },
        )
    }
    LaunchedEffect(restoreTick) {
        // A fresh composition has no tick yet and must not take focus.
        if (restoreTick > 0) {
            // Sends focus to whichever control the current section attached to detailEntry.
            runCatching { detailEntry.requestFocus() }
        }
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Runs again when any key changes, so a restore request waits until the window has focus and
    // the Library section is selected. onLibraryFocusRestored lets the caller clear
    // restoreLibraryFocus so the restore happens only once.
    LaunchedEffect(restoreLibraryFocus, windowFocused, selected.id) {
        if (restoreLibraryFocus &&
            windowFocused &&
            selected.id == ForgeSettingsSectionId.Library
        ) {
            detailEntry.requestAfterFrame()
            onLibraryFocusRestored()
        }
    }

    // Back is taken here only while focus is inside the detail pane and no language dialog is
    // open. Otherwise the press goes to the dialog or to handlers further out.
    val backReturnsToSections = contentHasFocus && !selectorOpen && pendingLanguage == null
    BackHandler(backReturnsToSections) {
        runCatching { sectionFocusers[selectedIndex].requestFocus() }
    }

    // Both must hold: a stored value for a setting that is not in wiredGeneralSettings has no
    // effect on the theme.
    val reduceMotion = ForgeGeneralSetting.ReduceMotion in wiredGeneralSettings && preferences.reduceMotion
    ForgeTvCinematicTheme(reduceMotion = reduceMotion) {
        Row(
            modifier = modifier
                .fillMaxSize()
                .background(ForgeCinematicColors.bg)
                .padding(
                    horizontal = ForgeCinematicSpacing.safeHorizontal,
                    vertical = ForgeCinematicSpacing.safeVertical,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
                // Section list: RIGHT enters the detail pane, LEFT goes back to the rail.
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .fillMaxHeight()
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only key-down events get here. Returning true consumes the key, so
                            // the default focus search does not also move focus.
                            when (event.key) {
                                Key.DirectionRight -> {
                                    // RIGHT from any row goes to the selected section's entry
                                    // control, not to the control next to that row.
                                    runCatching { detailEntry.requestFocus() }
                                    true
                                }
                                Key.DirectionLeft -> {
                                    // LEFT always hands focus to the rail callback, whichever row
                                    // is focused.
                                    onNavigateToRail()
                                    true
                                }
                                else -> false
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.nav_settings),
                        modifier = Modifier.padding(bottom = ForgeCinematicSpacing.s16),
                        style = ForgeCinematicType.headline,
                    )
                    // Focusing a row selects its section, so moving up or down the list swaps the
                    // detail pane at once. Clicking a row only moves focus into the pane.
                    sections.forEachIndexed { index, spec ->
                        SettingRow(
                            title = stringResource(spec.titleRes),
                            onClick = {
                                runCatching { detailEntry.requestFocus() }
                            },
                            modifier = Modifier
                                .focusRequester(sectionFocusers[index])
                                .onFocusChanged { if (it.isFocused) selectedId = spec.id },
                            selected = spec.id == selected.id,
                        )
                    }
                }
                // hasFocus is true for any focused descendant, so contentHasFocus stays set while
                // focus moves among controls in the pane. That value enables the BackHandler
                // above.
                Column(
                    modifier = Modifier
                        .padding(start = 40.dp)
                        .weight(1f)
                        .fillMaxHeight()
                        .onFocusChanged { contentHasFocus = it.hasFocus }
                        .onPreviewKeyEvent { event ->
                            // LEFT inside the detail pane returns to the selected section row.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                // Goes back to the row of the section being shown, which is the
                                // last row that had focus.
                                runCatching { sectionFocusers[selectedIndex].requestFocus() }
                                true
                            } else false
                        }
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s16),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(selected.titleRes),
                        style = ForgeCinematicType.headline,
                    )
                    Column(
                        modifier = Modifier.width(760.dp),
                        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s16),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Each branch is meant to attach detailEntry to one control. If none is
                        // attached, the focus requests into this pane do nothing, because each is
                        // wrapped in runCatching.
                        when (selected.id) {
                            ForgeSettingsSectionId.General ->
                                GeneralSection(
                                    rows = ForgeSettingsSections.generalRows(availability),
                                    preferences = preferences,
                                    onChange = onPreferenceChange,
                                    entry = detailEntry,
                                )
                            ForgeSettingsSectionId.Language ->
                                LanguageSection(
                                    preference = languageSelection,
                                    effective = effectiveLanguage,
                                    saved = languageSaved,
                                    entry = detailEntry,
                                    onOpenSelector = { selectorOpen = true },
                                )
                            ForgeSettingsSectionId.Playback -> {
                                // The let covers a null repository; in that case the pane shows
                                // only the headline.
                                playerPreferences?.let {
                                    PlaybackSection(
                                        repository = it,
                                        connectionId = playbackConnectionId,
                                        connectionName = playbackConnectionName,
                                        entry = detailEntry,
                                    )
                                }
                            }
                            ForgeSettingsSectionId.Connections ->
                                ConnectionsSection(
                                    entry = detailEntry,
                                    onOpen = { onOpenConnections?.invoke() },
                                )
                            // detailEntry goes to the licenses row, and that row exists only when
                            // onOpenLicenses is non-null. Without it, nothing in this section
                            // takes entry focus.
                            ForgeSettingsSectionId.About ->
                                AboutSection(
                                    about = about,
                                    entry = detailEntry,
                                    onOpenLicenses = onOpenThirdPartyLicenses,
                                )
                            // The category row always holds the entry requester. The parental row
                            // is added below it only when its callback is given.
                            ForgeSettingsSectionId.Library ->
                                SettingSection(null) {
                                    SettingRow(
                                        title = stringResource(R.string.settings_manage_categories),
                                        onClick = { onOpenCategoryManager?.invoke() },
                                        modifier = Modifier.focusRequester(detailEntry),
                                    )
                                    onOpenParental?.let { open ->
                                        SettingRow(
                                            title = stringResource(R.string.parental_title),
                                            onClick = open,
                                        )
                                    }
                                }
                        }
                    }
                }
        }
        if (selectorOpen) {
            // Arguments in order: title, options, current value, label for each option, a choice
            // callback and a dismiss callback. Both callbacks close the selector first.
            SettingSelectorDialog(
                stringResource(R.string.settings_language),
                ForgeLanguageOptions.all,
                languageSelection,
                { stringResource(ForgeLanguageOptions.labelRes(it)) },
                { target ->
                    selectorOpen = false
                    // When request returns true, the flow's pending target is kept and opens the
                    // confirmation dialog. Otherwise the selector simply closes and focus goes
                    // back to the language row.
                    if (languageFlow.request(languageSelection, target)) {
                        pendingLanguage = languageFlow.pending
                    } else {
                        restoreTick++
                    }
                },
                {
                    selectorOpen = false
                    // Dismissing changes nothing but still returns focus to the detail pane.
                    restoreTick++
                },
            )
        }
        pendingLanguage?.let { target ->
            val targetLabel = stringResource(ForgeLanguageOptions.labelRes(target))
            SettingConfirmationDialog(
                stringResource(R.string.settings_cin_language_confirm_title),
                stringResource(R.string.settings_cin_language_confirm_message, targetLabel),
                stringResource(R.string.settings_cin_language_confirm_action),
                {
                    // Clearing pendingLanguage closes the dialog. confirm then completes the
                    // change through the flow, whose onChanged updates languageSelection and tells
                    // the caller.
                    pendingLanguage = null
                    languageFlow.confirm()
                    restoreTick++
                },
                {
                    // cancel drops the flow's pending change. Like confirm, it ends with the
                    // dialog closed and focus restored through restoreTick.
                    languageFlow.cancel()
                    pendingLanguage = null
                    restoreTick++
                },
            )
        }
    }
}

/**
 * Shows one switch per setting in rows order, with only the first switch holding the entry
 * requester. The when is used as an expression, so it must cover every setting; a new setting will
 * not compile until it is given a label and a description here.
 */
@Composable
private fun GeneralSection(
    rows: List<ForgeGeneralSetting>,
    preferences: ForgeGeneralPreferences,
    onChange: (ForgeGeneralSetting, Boolean) -> Unit,
    entry: FocusRequester,
) {
    SettingSection(null) {
        rows.forEachIndexed { index, setting ->
            val (labelRes, descRes) = when (setting) {
                ForgeGeneralSetting.ReduceMotion ->
                    R.string.settings_cin_reduce_motion to R.string.settings_cin_reduce_motion_desc
                ForgeGeneralSetting.ConfirmExit ->
                    R.string.settings_cin_confirm_exit to R.string.settings_cin_confirm_exit_desc
                ForgeGeneralSetting.ShowClock ->
                    R.string.settings_cin_show_clock to R.string.settings_cin_show_clock_desc
                ForgeGeneralSetting.DynamicBackground ->
                    R.string.settings_cin_dynamic_background to R.string.settings_cin_dynamic_background_desc
            }
            SettingSwitch(
                label = stringResource(labelRes),
                description = stringResource(descRes),
                checked = preferences.get(setting),
                onCheckedChange = { onChange(setting, it) },
                modifier = if (index == 0) Modifier.focusRequester(entry) else Modifier,
            )
        }
    }
}

/**
 * Language row: shows the stored preference (and the effective language when it
 * follows the system) and opens the language selector.
 */
@Composable
private fun LanguageSection(
    preference: AppLanguage,
    effective: AppLanguage,
    saved: Boolean,
    entry: FocusRequester,
    onOpenSelector: () -> Unit,
) {
    SettingSection(null) {
        SettingSelector(
            label = stringResource(R.string.settings_cin_language_row),
            value = stringResource(ForgeLanguageOptions.labelRes(preference)),
            onClick = onOpenSelector,
            modifier = Modifier.focusRequester(entry),
            description = if (preference == AppLanguage.System) {
                stringResource(
                    R.string.settings_cin_language_effective,
                    stringResource(ForgeLanguageOptions.labelRes(effective)),
                )
            } else {
                stringResource(R.string.settings_cin_language_desc)
            },
        )
        // Once a save sets this flag, it stays true for the life of the screen, so the caption
        // stays visible across later opens of the selector.
        if (saved) {
            Text(
                text = stringResource(R.string.settings_cin_language_saved),
                style = ForgeCinematicType.caption,
            )
        }
    }
}

/**
 * A single row that holds the entry requester and hands the click to the caller's connections
 * callback.
 */
@Composable
private fun ConnectionsSection(
    entry: FocusRequester,
    onOpen: () -> Unit,
) {
    SettingSection(null) {
        SettingRow(
            title = stringResource(R.string.settings_cin_connections_manage),
            description = stringResource(R.string.settings_cin_connections_desc),
            onClick = onOpen,
            modifier = Modifier.focusRequester(entry),
        )
    }
}

/**
 * Shows read-only rows for name, version and platform, then a notice text. Only the optional
 * licenses row can take focus.
 */
@Composable
private fun AboutSection(
    about: ForgeAboutInfo,
    entry: FocusRequester,
    onOpenLicenses: (() -> Unit)?,
) {
    SettingSection(null) {
        SettingInformationRow(
            label = stringResource(R.string.settings_cin_about_app),
            value = about.appName,
        )
        SettingInformationRow(
            label = stringResource(R.string.settings_cin_about_version),
            value = about.versionName,
        )
        SettingInformationRow(
            label = stringResource(R.string.settings_cin_about_platform),
            value = about.platform,
        )
        Text(
            text = stringResource(R.string.settings_cin_about_notice),
            style = ForgeCinematicType.body,
            modifier = Modifier.padding(
                horizontal = ForgeCinematicSpacing.s18,
                vertical = ForgeCinematicSpacing.s8,
            ),
        )
        onOpenLicenses?.let { open ->
            SettingRow(
                title = stringResource(R.string.settings_cin_about_licenses),
                onClick = open,
                modifier = Modifier.focusRequester(entry),
            )
        }
    }
}

/**
 * The About model: app name from resources, a fixed version name and the
 * device platform string.
 */
@Composable
fun rememberForgeAboutInfo(): ForgeAboutInfo {
    val appName = stringResource(R.string.app_name)
    // Keyed on the resolved app name, so a resource change that yields a different name rebuilds
    // the model. The Build values stay the same for the life of the process.
    return remember(appName) {
        ForgeAboutInfo(
            appName = appName,
            versionName = "3.0.1",
            platform = ForgeAboutInfo.platformString(
                release = Build.VERSION.RELEASE,
                sdkInt = Build.VERSION.SDK_INT,
                model = Build.MODEL,
            ),
        )
    }
}
