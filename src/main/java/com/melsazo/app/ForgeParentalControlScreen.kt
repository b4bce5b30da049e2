/*
 * Shows the parental-control hub for one connection inside a full-screen dialog and, when the
 * operator chooses to manage categories, swaps the hub for the category lock manager. The hub
 * fetches ParentalSettings from the gateway and derives a home state and an ordered action list
 * from them. From these it draws a summary pane and an actions pane. Clicking an action opens a
 * multi-step flow dialog, calls the gateway directly or refetches. The paths that can change the
 * settings bump a load-generation counter that restarts the fetch. A separate tick counter makes
 * sure only the newest feedback message's timer clears it, and focus returns to the last triggered
 * row after each state change or flow close.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalSettings
import com.melsazo.app.shared.parental.ParentalStatus
import com.melsazo.app.shared.preferences.category.CategoryCatalog

import java.util.Locale

import kotlinx.coroutines.delay

// One dialog per connection that shows either the parental hub or, once requested, the category lock manager.
// Back press and outside clicks do not dismiss it; the secure-flag policy comes from the composition.
@Composable
internal fun ForgeParentalControlDialog(
    route: ForgeParentalControlRoute,
    gateway: ForgeParentalGateway,
    preferences: ForgeCategoryPreferencesGateway,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource?,
    onBack: () -> Unit,
) {
    // Keying on the connection discards the remembered unlocked flag when the route points at
    // another connection, so a new connection always starts on the hub instead of inheriting an
    // open lock manager.
    key(route.connectionId) {
        // Whether the lock manager is shown instead of the hub.
        val unlocked = remember { mutableStateOf(false) }
        // The policy is read from the composition local and passed straight into DialogProperties,
        // so the dialog window follows whatever secure-flag setting the surrounding screen
        // provides.
        val secure = LocalForgeParentalSecurePolicy.current

        // With back press and outside clicks disabled, the dialog does not dismiss itself on those
        // events; closing comes from the hub's BackHandler calling onBack.
        Dialog(
            onDismissRequest = { onBack() },
            properties =
                DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    usePlatformDefaultWidth = false,
                    securePolicy = secure,
                ),
        ) {
            // Exactly one of the two screens is composed at a time.
            Box(Modifier.fillMaxSize().background(ForgeCinematicColors.bg), contentAlignment = Alignment.TopStart) {
                // Because the hub sits in the else branch, opening the lock manager removes it
                // from composition. Coming back composes it fresh, so its remembered settings
                // start at null and are fetched again.
                if (unlocked.value) {
                    // Back from the lock manager only flips the flag and returns to the hub; it
                    // does not close the dialog.
                    ForgeParentalLockManager(
                        connectionId = route.connectionId,
                        connectionName = route.connectionName,
                        connectionType = route.connectionType,
                        initialSources = route.sources,
                        gateway = gateway,
                        preferences = preferences,
                        load = load,
                        onBack = { unlocked.value = false },
                    )
                } else {
                    // Back from the hub goes straight to the caller's onBack and closes the whole
                    // dialog.
                    ForgeParentalControlScreen(
                        connectionId = route.connectionId,
                        connectionName = route.connectionName,
                        gateway = gateway,
                        onManageCategories = { unlocked.value = true },
                        onBack = onBack,
                    )
                }
            }
        }
    }
}

// The parental control hub: status and locked-category summary on the left, actions on the right.
@Composable
fun ForgeParentalControlScreen(
    connectionId: ConnectionId,
    connectionName: String,
    gateway: ForgeParentalGateway,
    onManageCategories: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every remembered value below is scoped to this key, so switching connection resets settings,
    // feedback, focus target and any open flow.
    key(connectionId) {
        ForgeTvCinematicTheme(LocalForgeGeneralPreferences.current.reduceMotion) {
            // Null until the gateway answers, and set back to null by Retry.
            val settings = remember { mutableStateOf<ParentalSettings?>(null) }
            // Incrementing this counter restarts the fetch effect below. For example, LockNow
            // moves it from 0 to 1, the running effect is cancelled and a new gateway.settings
            // call starts.
            val loadGeneration = remember { mutableIntStateOf(0) }
            // The multi-step flow currently shown, if any.
            val activeFlow = remember { mutableStateOf<ForgeParentalFlowKind?>(null) }
            // The action the operator last triggered, so focus can return to its row.
            val lastTriggered = remember { mutableStateOf<ForgeParentalHomeAction?>(null) }
            // Text of the current feedback line; null hides the check glyph and the message.
            val feedback = remember { mutableStateOf<String?>(null) }
            // Bumped with every new feedback message so the clearing timer restarts for it.
            val feedbackTick = remember { mutableIntStateOf(0) }

            // Restarting on a new generation cancels the previous fetch coroutine before launching
            // another, so the most recent request is the one whose result is meant to land in
            // settings.
            LaunchedEffect(loadGeneration.intValue) {
                settings.value = gateway.settings(connectionId)
            }
            // Feedback text disappears after a short while; a new announcement restarts the timer.
            // A timer that runs out in the frame a newer announcement came leaves that one shown.
            val tick = feedbackTick.intValue
            LaunchedEffect(tick) {
                // Waits FeedbackMs, 3000 ms. If message A is set at tick 1 and message B at tick 2
                // one second later, the tick-1 effect is cancelled and B stays shown for the full
                // 3 s.
                delay(FeedbackMs)
                if (feedbackTick.intValue == tick) feedback.value = null
            }

            // State and actions are derived again on each recomposition from the latest settings,
            // so a completed fetch updates both panes together.
            val value = settings.value
            val state = forgeParentalHomeState(value)
            val orderedActions = forgeParentalHomeActions(state)
            // One requester per enum entry, created once, so each row keeps the same requester
            // while the list of shown actions changes. A requester only works while attached to a
            // shown row, which is why the focus effect checks membership first.
            val primaryFocus = remember { ForgeParentalHomeAction.entries.associateWith { FocusRequester() } }
            val strings = rememberHomeStrings()
            // Bumped when a flow closes so the focus effect reruns even when the derived state is
            // unchanged, for example after a PIN change.
            val refreshTick = remember { mutableIntStateOf(0) }

            // Restore focus to the action last triggered if it is still shown, else to the first row.
            LaunchedEffect(state, refreshTick.intValue) {
                // Read inside the effect so the latest triggered action is used, not the value at
                // launch time.
                val target = lastTriggered.value
                // While a flow dialog is open, focus belongs to it, so no request is made here.
                if (activeFlow.value == null) {
                    // The last action may have disappeared from the list. For example, Disable is
                    // gone once parental control is off, and focus then falls back to the first
                    // row.
                    if (target != null && target in orderedActions) {
                        primaryFocus[target]?.requestFocus()
                    } else if (orderedActions.isNotEmpty()) {
                        primaryFocus[orderedActions.first()]?.requestFocus()
                    }
                }
            }

            // While a flow dialog is open, back is left to it.
            val backEnabled = activeFlow.value == null
            // Disabled while a flow is open, so back goes to the flow dialog rather than closing
            // the hub.
            BackHandler(enabled = backEnabled) { onBack() }

            Box(
                modifier = modifier.fillMaxSize().background(ForgeCinematicColors.bg),
                contentAlignment = Alignment.TopStart,
            ) {
                // A faint accent wash from the top-left corner: 7% alpha fading to transparent
                // over a radius of 1400 px.
                Box(
                    modifier =
                        Modifier.fillMaxSize().background(
                            Brush.radialGradient(
                                colors =
                                    listOf(
                                        ForgeCinematicColors.accent.copy(alpha = 0.07f),
                                        Color.Transparent,
                                    ),
                                center = Offset(0f, 0f),
                                radius = 1400f,
                            ),
                        ),
                )
                Row(
                    Modifier.fillMaxSize().padding(start = 40.dp, top = 36.dp, end = 48.dp, bottom = 24.dp),
                    Arrangement.Start,
                    Alignment.Top,
                ) {
                    // Left summary pane
                    Column(
                        Modifier.width(IndexWidth).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Locale.ROOT keeps the uppercasing independent of the device locale's
                        // special case rules.
                        Text(
                            strings.eyebrow.uppercase(Locale.ROOT),
                            maxLines = 1,
                            style = ForgeCinematicType.eyebrow,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            strings.title,
                            maxLines = 2,
                            style = ForgeCinematicType.headline.copy(fontSize = 30.sp, lineHeight = 34.sp),
                        )
                        // Connection name on one line, ellipsized.
                        Text(
                            connectionName,
                            style = ForgeCinematicType.caption,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(24.dp))
                        // The card's tone, glyph and texts all follow the derived home state.
                        StatusBlock(state, strings)
                        val current = settings.value
                        // The locked-category summary only appears once settings have loaded and
                        // parental control is enabled.
                        if (current != null && current.status == ParentalStatus.Enabled) {
                            Spacer(Modifier.height(22.dp))
                            Text(
                                strings.lockedHeader.uppercase(Locale.ROOT),
                                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                            )
                            Spacer(Modifier.height(6.dp))
                            // Catalogs are listed in enum order, and catalogs with no locked
                            // categories get no row; orEmpty treats a catalog missing from the map
                            // as zero.
                            CategoryCatalog.entries.forEach { catalog ->
                                val count = current.lockedCategories[catalog].orEmpty().size
                                if (count > 0) {
                                    LockSummaryRow(stringResource(catalog.parentalLabelRes()), count)
                                }
                            }
                            // all returns true on an empty map, so a settings object with no
                            // catalog entries also shows the no-locks text.
                            if (current.lockedCategories.values.all { it.isEmpty() }) {
                                Text(strings.noLocks, style = ForgeCinematicType.caption)
                            }
                        }
                        // Takes the remaining height so the footer sits at the bottom of the pane.
                        Spacer(Modifier.weight(1f))
                        Text(strings.footer, maxLines = 4, style = ForgeCinematicType.caption)
                    }

                    Spacer(Modifier.width(40.dp))

                    // Right actions pane
                    Column(
                        Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            strings.actionsHeader.uppercase(Locale.ROOT),
                            style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
                            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                        )
                        // Divider under the actions header.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(ForgeCinematicColors.line))
                        Spacer(Modifier.height(12.dp))

                        // While the settings load, a loading line is shown above the actions.
                        if (state == ForgeParentalHomeState.Loading) {
                            Text(strings.loading, style = ForgeCinematicType.body)
                        }

                        // Action rows; destructive actions get no trailing glyph.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each shown row is attached to its requester, which lets the focus
                            // effect target it.
                            orderedActions.forEach { action ->
                                val requester = primaryFocus.getValue(action)
                                val destructive = action.destructive
                                SettingRow(
                                    strings.actionTitle(action),
                                    {
                                        // Recorded before dispatching so that, once a flow closes
                                        // and state reloads, focus can return to this row.
                                        lastTriggered.value = action
                                        when (action) {
                                            ForgeParentalHomeAction.Enable -> activeFlow.value = ForgeParentalFlowKind.Setup
                                            // Opens no flow here; the enclosing dialog swaps this
                                            // hub for the lock manager.
                                            ForgeParentalHomeAction.ManageCategories -> onManageCategories()
                                            ForgeParentalHomeAction.ChangePin -> activeFlow.value = ForgeParentalFlowKind.ChangePin
                                            ForgeParentalHomeAction.RecoveryCode ->
                                                activeFlow.value = ForgeParentalFlowKind.RotateCode
                                            ForgeParentalHomeAction.ForgotPin ->
                                                activeFlow.value = ForgeParentalFlowKind.Recover
                                            ForgeParentalHomeAction.LockNow -> {
                                                // Called straight from the click handler, so it is
                                                // not a suspending call.
                                                gateway.lockNow()
                                                // Feedback is set right after the call and the tick
                                                // is bumped to restart the timer. The generation
                                                // bump then refetches so the status card reflects
                                                // the lock.
                                                feedback.value = strings.lockedNow
                                                feedbackTick.intValue = feedbackTick.intValue + 1
                                                loadGeneration.intValue = loadGeneration.intValue + 1
                                            }
                                            ForgeParentalHomeAction.Disable ->
                                                activeFlow.value = ForgeParentalFlowKind.Disable
                                            ForgeParentalHomeAction.Retry -> {
                                                // Clearing settings first returns the hub to its
                                                // not-loaded state while the new fetch runs.
                                                settings.value = null
                                                loadGeneration.intValue = loadGeneration.intValue + 1
                                            }
                                        }
                                    },
                                    Modifier.focusRequester(requester),
                                    actionSupporting(action, settings.value, strings),
                                    trailing = if (destructive) null else ({ ForgeTvChevronIcon(forward = true, tint = ForgeCinematicColors.text2) }),
                                )
                            }
                        }

                        Spacer(Modifier.weight(1f))

                        // Feedback line at the bottom of the pane, announced through a polite live region.
                        Row(
                            Modifier.fillMaxWidth().height(28.dp).semantics {
                                // A polite live region lets screen readers announce each new
                                // feedback message without interrupting current speech.
                                liveRegion = LiveRegionMode.Polite
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val message = feedback.value
                            if (message != null) {
                                // The check glyph only appears alongside a message, so an empty
                                // line leaves the fixed 28 dp height blank.
                                ForgeGlyphCheck(ForgeCinematicColors.success, size = 14.dp)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    message,
                                    style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }

                val activeKind = activeFlow.value
                if (activeKind != null) {
                    // Requests are executed through the gateway bound to this connection. The
                    // first callback handles completion and the second handles cancellation; both
                    // close the flow and reload.
                    ForgeParentalFlowDialog(
                        activeKind,
                        connectionId,
                        connectionName,
                        { request -> gateway.execute(connectionId, request) },
                        {
                            // Close the flow, announce its result, and reload.
                            activeFlow.value = null
                            // The kind captured when this dialog was composed picks the message,
                            // so the text matches the flow that just finished.
                            val done =
                                when (activeKind) {
                                    ForgeParentalFlowKind.Setup -> strings.enabled
                                    ForgeParentalFlowKind.ChangePin -> strings.pinChanged
                                    ForgeParentalFlowKind.Recover -> strings.pinRecovered
                                    ForgeParentalFlowKind.RotateCode -> strings.codeRotated
                                    ForgeParentalFlowKind.Disable -> strings.disabled
                                    // Verify completes without any feedback message but still
                                    // triggers the reload below.
                                    ForgeParentalFlowKind.Verify -> null
                                }
                            if (done != null) {
                                feedback.value = done
                                feedbackTick.intValue = feedbackTick.intValue + 1
                            }
                            // Both counters are bumped: one refetches settings, the other reruns
                            // the focus effect once activeFlow is null again.
                            loadGeneration.intValue = loadGeneration.intValue + 1
                            refreshTick.intValue = refreshTick.intValue + 1
                        },
                        {
                            // Close the flow without feedback and reload.
                            activeFlow.value = null
                            // Cancelling also refetches, since a flow may have already changed
                            // state on the gateway before being abandoned.
                            loadGeneration.intValue = loadGeneration.intValue + 1
                            refreshTick.intValue = refreshTick.intValue + 1
                        },
                    )
                }
            }
        }
    }
}

// Status card: glyph tinted by the state's tone, state label and description.
@Composable
private fun StatusBlock(state: ForgeParentalHomeState, strings: HomeStrings) {
    // The tone comes from the state, and each tone maps to one theme color: grey to the muted text
    // color, gold, green to success and coral to danger.
    val tone = forgeParentalTone(state)
    val toneColor =
        when (tone) {
            ForgeParentalTone.Grey -> ForgeCinematicColors.text3
            ForgeParentalTone.Gold -> ForgeCinematicColors.gold
            ForgeParentalTone.Green -> ForgeCinematicColors.success
            ForgeParentalTone.Coral -> ForgeCinematicColors.danger
        }
    Column(
        Modifier
            .fillMaxWidth()
            .background(ForgeCinematicColors.surface1, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            strings.statusHeader.uppercase(Locale.ROOT),
            style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3, fontSize = 10.sp),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The glyph is decorative and hidden from accessibility services.
            Text(
                text = forgeParentalHomeGlyph(state),
                style = ForgeCinematicType.titleM.copy(color = toneColor),
                maxLines = 1,
                modifier = Modifier.clearAndSetSemantics { },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                strings.stateLabel(state),
                maxLines = 2,
                style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text1),
            )
        }
        // A generous line limit, since state descriptions are longer than labels.
        Text(
            strings.stateDescription(state),
            maxLines = 7,
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
        )
    }
}

// One locked-category row: catalog label and number of locked categories.
@Composable
private fun LockSummaryRow(label: String, count: Int) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all remaining width, so the count is pushed to the right edge.
        Text(
            label,
            style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The count is always above zero here, because callers skip catalogs without locks.
        Text("$count", maxLines = 1, style = ForgeCinematicType.caption)
    }
}

// Resolves the hub's texts from string resources.
@Composable
private fun rememberHomeStrings(): HomeStrings =
    HomeStrings(
        eyebrow = stringResource(R.string.parental_eyebrow),
        title = stringResource(R.string.parental_title),
        statusHeader = stringResource(R.string.parental_status_header),
        lockedHeader = stringResource(R.string.parental_locked_header),
        actionsHeader = stringResource(R.string.parental_actions_header),
        loading = stringResource(R.string.parental_loading),
        noLocks = stringResource(R.string.parental_no_locks),
        footer = stringResource(R.string.parental_footer),
        listOf(
            stringResource(R.string.parental_loading),
            stringResource(R.string.parental_state_unconfigured),
            stringResource(R.string.parental_state_disabled),
            stringResource(R.string.parental_state_locked),
            stringResource(R.string.parental_state_unlocked),
            stringResource(R.string.parental_state_unavailable),
        ),
        listOf(
            "",
            stringResource(R.string.parental_state_unconfigured_desc),
            stringResource(R.string.parental_state_disabled_desc),
            stringResource(R.string.parental_state_locked_desc),
            stringResource(R.string.parental_state_unlocked_desc),
            stringResource(R.string.parental_state_unavailable_desc),
        ),
        listOf(
            stringResource(R.string.parental_action_enable),
            stringResource(R.string.parental_action_manage),
            stringResource(R.string.parental_action_change_pin),
            stringResource(R.string.parental_action_recovery_code),
            stringResource(R.string.parental_action_forgot_pin),
            stringResource(R.string.parental_action_lock_now),
            stringResource(R.string.parental_action_disable),
            stringResource(R.string.parental_action_retry),
        ),
        listOf(
            stringResource(R.string.parental_action_enable_desc),
            null,
            stringResource(R.string.parental_action_change_pin_desc),
            stringResource(R.string.parental_action_recovery_code_desc),
            stringResource(R.string.parental_action_forgot_pin_desc),
            stringResource(R.string.parental_action_lock_now_desc),
            stringResource(R.string.parental_action_disable_desc),
            null,
        ),
        enabled = stringResource(R.string.parental_feedback_enabled),
        disabled = stringResource(R.string.parental_feedback_disabled),
        pinChanged = stringResource(R.string.parental_feedback_pin_changed),
        pinRecovered = stringResource(R.string.parental_feedback_pin_recovered),
        codeRotated = stringResource(R.string.parental_feedback_code_rotated),
        lockedNow = stringResource(R.string.parental_feedback_locked_now),
    )

/**
 * Gives the secondary text under an action row. It reads settings only for ManageCategories and
 * takes every other action's text from HomeStrings, where ManageCategories and Retry have a null
 * description.
 */
@Composable
private fun actionSupporting(
    action: ForgeParentalHomeAction,
    settings: ParentalSettings?,
    strings: HomeStrings,
): String? =
    when (action) {
        // Manage categories shows the total number of locked categories, or the no-locks text when there are none.
        ForgeParentalHomeAction.ManageCategories -> {
            // Sums locked categories across all catalogs; null settings count as 0. For example,
            // Live with 2 and Movies with 1 gives 3.
            val count = settings?.lockedCategories?.values?.sumOf { it.size } ?: 0
            // The count is passed twice: once to choose the plural form and once as the format
            // argument.
            if (count == 0) strings.noLocks else pluralStringResource(R.plurals.parental_locked_count, count, count)
        }
        else -> strings.actionSupporting(action)
    }

// Label resource of a category catalog.
fun CategoryCatalog.parentalLabelRes(): Int =
    when (this) {
        // The catalog labels reuse the navigation section strings, so the summary names match the
        // main menu.
        CategoryCatalog.Live -> R.string.nav_live_tv
        CategoryCatalog.Movies -> R.string.nav_movies
        CategoryCatalog.Series -> R.string.nav_series
    }

/**
 * Time a feedback message stays visible after its latest change.
 */
private const val FeedbackMs = 3_000L
/**
 * Fixed width of the left summary pane; the actions pane takes the rest of the row.
 */
private val IndexWidth = 300.dp
