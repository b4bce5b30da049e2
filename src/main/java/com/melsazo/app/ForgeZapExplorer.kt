/*
 * Shows a live-TV zapping panel that slides in from the left and lists channels beside a strip for
 * the channel that is on air or tuning, with scope tabs, a category picker, a detail card for the
 * focused channel and a hint line. ForgeZapExplorer sizes and animates the panel, and
 * ZapExplorerPanel owns its local state: whether the picker is open, the digits typed so far, the
 * focused and anchor channel, a focus tick and the fetched guide map. Several launched effects
 * keep that state in step with the channel list, scope and visibility, move focus, and commit
 * typed numbers after a pause. User intent leaves the panel only as ZapExplorerAction values
 * passed to onAction. The key handler and row callbacks receive the same MutableState holders, so
 * they read and write the live values at event time.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeClock
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryKind
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Every channel row has this fixed height, and the logo box in each row is sized by RowLogoW by
 * RowLogoH.
 */
private val RowHeight = 42.dp
private val RowLogoW = 44.dp
private val RowLogoH = 28.dp

/**
 * Extra width to the right of the panel where the background veil fades to transparent; the outer
 * Box is panelWidth plus this.
 */
private val PanelFade = 160.dp

/**
 * Fixed tints used in place of the palette on a focused row or tab, whose background switches to
 * the focus colour.
 */
private val TextOnFocus2 = Color(0xFF3A4654)
private val LiveOnFocus = Color(0xFFC62F3A)
private val AccentOnFocus = Color(0xFF0B7A8E)
private val GoldOnFocus = Color(0xFF8C6418)

/**
 * Zap explorer: the channel list panel that slides in from the left side of the screen,
 * sized from the available width and driven through [state] and [onAction].
 *
 * @param tunedChannel the channel currently tuned; null by default.
 * @param requestedChannel the channel tuning is moving to; null by default.
 * @param lookupEpg batch EPG lookup by channel ids.
 * @param nowMillis the current time in milliseconds.
 */
@Composable
fun ForgeZapExplorer(
    visible: Boolean,
    state: ZapExplorerState,
    nowMillis: Long,
    onAction: (ZapExplorerAction) -> Unit,
    modifier: Modifier = Modifier,
    tunedChannel: LiveChannelRow? = null,
    requestedChannel: LiveChannelRow? = null,
    lookupEpg: (suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)? = null,
    authorizationEpoch: Int = 0,
) {
    // One duration, from forgeMotionMs, drives the slide and the fade on both enter and exit.
    val motionMs = forgeMotionMs(240)

    // The panel width is derived from the maximum available width.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // maxWidth is truncated to whole dp before zapExplorerPanelWidth maps it to the panel
        // width, so 960.7dp is passed as 960.
        val panelWidth = zapExplorerPanelWidth(maxWidth.value.toInt()).dp
        // The panel starts and ends a sixth of its own width off to the left, using integer
        // division: a 600px panel starts at -100px. Only the enter slide uses the cinematic
        // easing; the exit tween keeps its default easing.
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = motionMs, easing = ForgeCinematicMotion.easing),
                initialOffsetX = { full -> -full / 6 } // slight rightward travel — it "comes in"
            ) + fadeIn(tween(durationMillis = motionMs)),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = motionMs),
                targetOffsetX = { full -> -full / 6 }
            ) + fadeOut(tween(durationMillis = motionMs))
        ) {
            // visible is passed down as well, because AnimatedVisibility keeps this content
            // composed during the exit animation; the panel's effects see false then and clear the
            // digit entry and the picker while it slides out.
            ZapExplorerPanel(
                visible = visible,
                state = state,
                nowMillis = nowMillis,
                onAction = onAction,
                panelWidth = panelWidth,
                tunedChannel = tunedChannel,
                requestedChannel = requestedChannel,
                lookupEpg = lookupEpg,
                authorizationEpoch = authorizationEpoch
            )
        }
    }
}

/**
 * Holds all per-panel state and effects and lays out masthead, on-air strip, tabs, list or picker,
 * focus deck and hint from top to bottom. State lives in remembered holders, so it survives
 * recompositions but is lost if the panel leaves composition after the exit animation.
 */
@Composable
private fun ZapExplorerPanel(
    visible: Boolean,
    state: ZapExplorerState,
    nowMillis: Long,
    onAction: (ZapExplorerAction) -> Unit,
    panelWidth: Dp,
    tunedChannel: LiveChannelRow?,
    requestedChannel: LiveChannelRow?,
    /** Batched guide lookup for channel ids; null when no guide data is available. */
    lookupEpg: (suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)?,
    /** Changing it drops the fetched guide data and fetches it again. */
    authorizationEpoch: Int,
) {
    val colors = ForgeCinematicColors
    // Long-running work such as the digit-commit delay and the key and row handler objects read
    // onAction through this State, so they always call the newest callback and not the one
    // captured when they were created.
    val latestOnAction = rememberUpdatedState(onAction)
    val onAction by latestOnAction
    val channels = state.channels
    val zap = state.zap

    // Each piece of state is kept as its holder object as well as a delegated var, because the
    // holders are passed to handler objects that must read and write them outside composition.
    val pickerState = remember { mutableStateOf(false) }
    var picker by pickerState
    val entryState = remember { mutableStateOf(ZapNumberEntry()) }
    var entry by entryState
    // Id of the row that currently has focus, or null when focus is elsewhere; the row focus
    // callbacks and the key handler receive its holder.
    val focusedIdState = remember { mutableStateOf<LiveChannelId?>(null) }
    var focusedId by focusedIdState
    // Row that focus should return to, starting at zapExplorerInitialFocus. anchorIndex keeps its
    // last known position, so a refresh that removes the row can fall back near the same place.
    val anchorIdState = remember { mutableStateOf(zapExplorerInitialFocus(channels, zap)) }
    var anchorId by anchorIdState
    val anchorIndexState = remember { mutableIntStateOf(0) }
    var anchorIndex by anchorIndexState
    // A counter with no meaning of its own: each increment reruns the effect that scrolls to the
    // anchor and focuses it.
    var focusTick by remember { mutableIntStateOf(1) }
    // anchorFocus goes on the anchor row, categoryButtonFocus on the category tab, pickerFocus on
    // the current row of the picker, and tabFocus on whichever tab matches the active scope.
    val anchorFocus = remember { FocusRequester() }
    val categoryButtonFocus = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }
    val tabFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Keyed on the authorization epoch and the zap connection id, so a change of either starts
    // again from an empty map and drops guide data fetched under the old values.
    var visibleEpg by remember(authorizationEpoch, zap?.connectionId) {
        mutableStateOf<Map<LiveChannelId, LiveEpgChannelUi>>(emptyMap())
    }
    // Time stamped at the last guide fetch; it starts at nowMillis.
    var clock by remember { mutableStateOf(nowMillis) }
    // Read through this State by the fetch coroutine, so a new lookup function is used without
    // restarting the effect.
    val latestLookup by androidx.compose.runtime.rememberUpdatedState(lookupEpg)

    // Rows carry the fetched guide data only while a lookup is supplied.
    fun withEpg(row: LiveChannelRow?): LiveChannelRow? {
        if (row == null || lookupEpg == null) return row
        return visibleEpg[row.id]?.let { row.copy(epg = it) } ?: row
    }

    // Fetches guide data for the rows on screen plus the focused, tuned and requested channels.
    androidx.compose.runtime.LaunchedEffect(
        visible, channels, picker, authorizationEpoch, tunedChannel?.id, requestedChannel?.id,
    ) {
        // Nothing is fetched while the panel is hidden or when no lookup is supplied.
        if (!visible || latestLookup == null) return@LaunchedEffect
        // snapshotFlow re-reads the list layout and focusedId and emits only when the id list
        // differs from the last one it sent. For example, rows 3 to 7 on screen with row 5 focused
        // and tuned give five ids, because distinct drops the repeats.
        snapshotFlow {
            val onScreen = if (picker) {
                emptyList()
            } else {
                // Layout indices are mapped through getOrNull, because the layout can briefly
                // refer to positions past the end of a list that has just shrunk.
                listState.layoutInfo.visibleItemsInfo.mapNotNull { channels.getOrNull(it.index)?.id }
            }
            (onScreen + listOfNotNull(focusedId.takeUnless { picker }, tunedChannel?.id, requestedChannel?.id))
                .distinct()
        }.collectLatest { ids ->
            val lookup = latestLookup ?: return@collectLatest
            // The map is replaced as a whole, so channels that scrolled out of view lose their
            // fetched data and fall back to their own epg.
            visibleEpg = lookup(ids)
            // The guide clock moves only when a fetch completes; with a lookup, shown progress and
            // remaining minutes change at fetch time rather than with nowMillis.
            clock = System.currentTimeMillis()
        }
    }
    // With a lookup, shown times follow the guide clock instead of the caller's.
    val now = if (lookupEpg == null) nowMillis else clock

    // Opening the panel re-anchors on the initial focus; closing it clears digit entry and the picker.
    androidx.compose.runtime.LaunchedEffect(visible) {
        // Each opening picks the anchor again and bumps the tick, so focus lands on the initial
        // channel even if the list did not change while the panel was closed.
        if (visible) {
            anchorId = zapExplorerInitialFocus(channels, zap)
            focusTick++
        } else {
            // Closing drops any half-typed number, so it is never committed while hidden, and
            // leaves the list showing the next time the panel opens.
            entry = ZapNumberEntry()
            picker = false
        }
    }

    // A refresh of the same scope keeps the anchor near its old place; a new scope starts over.
    var lastScope by remember { mutableStateOf(state.scope) }
    // Runs on first composition, where the scope is the same, and on every new list or scope.
    androidx.compose.runtime.LaunchedEffect(channels, state.scope) {
        val sameScope = lastScope == state.scope
        lastScope = state.scope
        // Computed before anchorId is replaced: true only when the anchor row had focus and is
        // missing from the new list, meaning focus must be moved.
        val anchorLost = anchorId != null && focusedId == anchorId && channels.none { it.id == anchorId }
        anchorId = if (sameScope && anchorId != null) {
            // Within the same scope zapExplorerRestoreIndex picks a position from the old id and
            // index. getOrNull turns an out-of-range result into a null anchor, and the focus
            // effect then sends focus to the tabs.
            channels.getOrNull(zapExplorerRestoreIndex(channels, anchorId, anchorIndex))?.id
        } else {
            zapExplorerInitialFocus(channels, zap)
        }
        // Focus is only moved on a scope change or when the focused anchor vanished; a refresh
        // that keeps the focused row does not take focus away from the user.
        if (!sameScope || anchorLost) focusTick++
    }
    // Brings the anchored row into view and focuses it; without a listed anchor the tabs take focus.
    androidx.compose.runtime.LaunchedEffect(focusTick, visible) {
        // While the picker is open it handles its own focus, so the list is left alone.
        if (!visible || picker) return@LaunchedEffect
        val index = channels.indexOfFirst { it.id == anchorId }
        // A null anchor or one missing from the list sends focus to the active scope tab instead.
        if (index < 0) {
            // Waiting one frame lets the tab's requester attach first; runCatching absorbs the
            // exception requestFocus throws when a requester is not attached to any node.
            withFrameNanos {}
            runCatching { tabFocus.requestFocus() }
            return@LaunchedEffect
        }
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        // The list scrolls only when the anchor is off screen, and then to two rows above it so
        // rows remain visible above it: anchor index 10 puts row 8 at the top, and index 1 clamps
        // to 0.
        if (visibleItems.none { it.index == index }) {
            listState.scrollToItem((index - 2).coerceAtLeast(0))
        }
        // One frame lets the scrolled row compose and attach anchorFocus before focus is
        // requested.
        withFrameNanos {}
        runCatching { anchorFocus.requestFocus() }
    }

    // Digit-entry window — a multi-digit number needs a quiet pause, then tunes, then clears.
    androidx.compose.runtime.LaunchedEffect(entry, visible) {
        if (visible && entry.isActive) {
            delay(ZapNumberEntry.CommitDelayMs)
            // When the pause ends, the entry's command, if it yields one, is submitted. The entry
            // is then reset whether or not a command was produced.
            entry.command()?.let { onAction(ZapExplorerAction.Submit(it)) }
            entry = ZapNumberEntry()
        }
    }

    // The focused row, with fetched guide data applied, feeds the focus deck; it is null when no
    // listed row has focus.
    val focusedRow = withEpg(channels.firstOrNull { it.id == focusedId })

    // Back closes the category picker first; from the list it closes the panel.
    fun onBack() {
        if (picker) {
            picker = false
            // Focus goes back to the category tab the picker was opened from; runCatching covers a
            // tab that is not attached.
            runCatching { categoryButtonFocus.requestFocus() }
        } else {
            entry = ZapNumberEntry()
            onAction(ZapExplorerAction.Close)
        }
    }

    // Only intercepts the system back while the panel is visible, so a hidden panel does not
    // swallow back presses.
    BackHandler(visible) {
        onBack()
    }

    // The outer box is wider than the panel by PanelFade; it holds the veil and receives key
    // events before any child.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(panelWidth + PanelFade)
            // Veil fading out across PanelFade, plus a thin accent rule on the left edge.
            .drawBehind {
                // Fraction of the box width where the panel itself ends: a 400dp panel plus 160dp
                // fade gives about 0.714, so the stops fall at 0, about 0.586, 0.714 and 1, and
                // they stay in increasing order for any edge.
                val edge = panelWidth.toPx() / size.width
                drawRect(
                    brush = Brush.horizontalGradient(
                        0f to colors.bg0.copy(alpha = 0.97f),
                        0.82f * edge to colors.bg0.copy(alpha = 0.93f),
                        edge to colors.bg0.copy(alpha = 0.78f),
                        1f to Color.Transparent,
                    )
                )
                // A 2dp strip down the left edge, transparent at the top and bottom ends.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.25f to colors.accent.copy(alpha = 0.75f),
                        0.75f to colors.live.copy(alpha = 0.55f),
                        1f to Color.Transparent,
                    ),
                    topLeft = Offset.Zero,
                    size = Size(2.dp.toPx(), size.height),
                )
            }
            // Escape, digits, number confirm/erase and the channel keys are taken here, before
            // the focused child sees them.
            .onPreviewKeyEvent(
                ZapPanelKeyHandler(visible, channels, pickerState, entryState, categoryButtonFocus, latestOnAction, focusedIdState),
            )
    ) {
        Column(
            modifier = Modifier
                .width(panelWidth)
                .fillMaxHeight()
                .padding(
                    start  = 28.dp,
                    top    = ForgeCinematicSpacing.safeVertical,
                    end    = 14.dp,
                    bottom = 18.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // ── Masthead: channel count and digit entry.
            ZapMasthead(channels.size, entry)
            Spacer(Modifier.height(8.dp))

            // ── On-air strip: tuned and requested channel.
            ZapOnAirStrip(
                withEpg(tunedChannel),
                withEpg(requestedChannel),
                zap?.tunedActive == true,
                now,
            )
            Spacer(Modifier.height(10.dp))

            // ── Scope tabs ───────────────────────────────────────────────────────────────
            val currentCategory = zapScopeCategoryName(state.scope, state.categories)
            // The category callback clears any typed digits before opening the picker. The
            // previous tab is offered only when zap knows a previous channel and the picker is
            // closed; it submits ZapCommand.Last.
            ZapScopeTabs(
                state.scope,
                currentCategory,
                categoryButtonFocus,
                tabFocus,
                { scope -> onAction(ZapExplorerAction.Scope(scope)) },
                {
                    entry = ZapNumberEntry()
                    picker = true
                },
                if (zap?.previous != null && !picker) {
                    { onAction(ZapExplorerAction.Submit(ZapCommand.Last)) }
                } else {
                    null
                },
            )
            Spacer(Modifier.height(6.dp))

            // ── Rows: the compact list, or the category picker ───────────────────────────
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (picker) {
                    val selectableCategories = zapPickableCategories(state.categories)
                    // Only a Category scope marks a row as selected in the picker; All and
                    // Favorites leave it null.
                    val selectedCategoryId = (state.scope as? ZapScope.Category)?.id
                    ZapCategoryPicker(
                        selectableCategories,
                        selectedCategoryId?.value,
                        pickerFocus,
                        categoryButtonFocus,
                        state.originalCategoryNames,
                        { category ->
                            picker = false
                            // After the picker closes, the new scope is sent and the tick bumped;
                            // the scope-change effect bumps it again when the new list arrives, so
                            // focus also follows the changed list.
                            onAction(ZapExplorerAction.Scope(zapCategoryScope(category.id)))
                            focusTick++
                        },
                    )
                } else if (channels.isEmpty()) {
                    // The empty text differs only for the Favorites scope.
                    Text(
                        text = stringResource(
                            if (state.scope == ZapScope.Favorites) R.string.zap_empty_favorites
                            else R.string.zap_empty_scope
                        ),
                        style = ForgeCinematicType.body,
                        modifier = Modifier.padding(start = 6.dp, top = 24.dp),
                    )
                } else {
                    // focusRestorer brings focus back to the row that last had it when focus
                    // re-enters the list, and zapBottomFade draws a fade over the last rows.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRestorer()
                            .zapBottomFade(),
                    ) {
                    // Rows are keyed by channel id, so per-row remembered state follows the
                    // channel when the list changes; ids must be unique, as LazyColumn rejects
                    // duplicate keys.
                    itemsIndexed(
                        channels,
                        key = { _, row -> row.id.value },
                    ) { index, row ->
                        ZapChannelRow(
                            row = withEpg(row) ?: row,
                            roles = zapRowRoles(row.id, focusedId, zap),
                            nowMillis = now,
                            onFocused = ZapRowFocusAction(row, index, focusedIdState, anchorIdState, anchorIndexState, latestOnAction),
                            onUnfocused = ZapFocusClearer(row, focusedIdState),
                            onSelect = ZapRowSubmitAction(row, latestOnAction),
                            modifier = Modifier
                                .then(if (row.id == anchorId) Modifier.focusRequester(anchorFocus) else Modifier)
                                .then(if (index == 0) Modifier.focusProperties(ZapTabFocusSetter(tabFocus)) else Modifier),
                        )
                    }
                    }
                }
            }
            Spacer(Modifier.height(6.dp))

            // ── Details of the focused channel.
            if (!picker) ZapFocusDeck(focusedRow, now)
            Spacer(Modifier.height(6.dp))
            // ── Hint ─────────────────────────────────────────────────────────────────────
            Text(
                text = stringResource(
                    if (picker) R.string.zap_hint_categories else R.string.zap_hint_list
                ),
                style = ForgeCinematicType.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    // Focuses the category list once the picker is shown.
    androidx.compose.runtime.LaunchedEffect(picker) {
        if (picker) {
            withFrameNanos {}
            runCatching { pickerFocus.requestFocus() }
        }
    }
}

// Overlays freshly loaded EPG data onto a row; without a loader the row is shown as given.
private fun withEpg(
    epgLoader: (suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)?,
    loadedEpg: MutableState<Map<LiveChannelId, LiveEpgChannelUi>>,
    row: LiveChannelRow?,
): LiveChannelRow? {
    if (row == null) return null
    if (epgLoader == null) return row
    return row.copy(
        epg = if (loadedEpg.value.containsKey(row.id)) loadedEpg.value[row.id] else row.epg,
    )
}

// Back closes the picker first, then cancels a pending number entry, and only then closes the explorer.
internal fun onBack(
    pickerOpen: MutableState<Boolean>,
    numberEntry: MutableState<ZapNumberEntry>,
    focusRequester: FocusRequester,
    currentOnAction: State<(ZapExplorerAction) -> Unit>,
) {
    // The holders are read at the moment back is pressed, so the result reflects the live picker
    // and entry state.
    when (zapExplorerBack(pickerOpen.value, numberEntry.value.isActive)) {
        ZapBackResult.ClosePicker -> {
            pickerOpen.value = false
            // runCatching keeps back from failing when the target requester is not attached.
            runCatching { focusRequester.requestFocus() }
        }
        ZapBackResult.CancelNumber -> numberEntry.value = ZapNumberEntry()
        ZapBackResult.Close -> currentOnAction.value(ZapExplorerAction.Close)
    }
}

/**
 * Header line: the uppercased title takes all spare width, and the right end shows either the
 * digits typed so far or the channel count.
 */
@Composable
private fun ZapMasthead(
    count: Int,
    entry: ZapNumberEntry,
) {
    val colors = ForgeCinematicColors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.zap_explorer_title).uppercase(),
            modifier = Modifier.weight(1f),
            style = ForgeCinematicType.eyebrow,
        )
        if (entry.isActive) {
            // The digits get a formatted description and a polite live region, so screen readers
            // announce each change without interrupting.
            val accessibleDigits = stringResource(R.string.zap_number_entry, entry.digits)
            Text(
                text = entry.digits,
                style = ForgeCinematicType.headline.copy(
                    color = colors.text1,
                    fontSize = 24.sp,
                    lineHeight = 26.sp,
                ),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(colors.accentSoft)
                    .border(1.dp, colors.accent.copy(alpha = 0.60f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp)
                    .semantics {
                        contentDescription = accessibleDigits
                        liveRegion = LiveRegionMode.Polite
                    },
            )
        } else {
            // The channel count uses a plural resource with the count passed as both the quantity
            // and the format argument.
            Text(
                text = pluralStringResource(R.plurals.live_channels_count, count, count),
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
    }
}

// Compact "on air" strip that shows the tuned or requested live channel, its tuning
// state, its number and name, and the current programme title.
@Composable
private fun ZapOnAirStrip(
    tuned: LiveChannelRow?,
    requested: LiveChannelRow?,
    tunedActive: Boolean,
    nowMillis: Long
) {
    val colors = ForgeCinematicColors
    // Tuning means a requested channel exists and differs from the tuned one. When both are the
    // same channel, the strip shows it as tuned, and when both are null it draws nothing.
    val tuning = requested != null && requested.id != tuned?.id
    val shown = (if (tuning) requested else tuned) ?: return
    val name = forgeLiveName(shown.name).name
    val now = if (tuning) {
        null
    } else {
        // The programme title is shown only for the tuned channel, never while tuning.
        forgeLiveEpg(shown.epg, nowMillis)?.now?.title
    }
    // The dot and label share one colour: accent while tuning, live when the tuned channel is
    // active, and a muted tone otherwise.
    val stateColor = when {
        tuning -> colors.accent
        tunedActive -> colors.live
        else -> colors.text3
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (tuning) {
                    Brush.horizontalGradient(listOf(colors.accentSoft, Color.Transparent))
                } else {
                    Brush.horizontalGradient(listOf(colors.liveSoft, Color.Transparent))
                }
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(stateColor)
        )
        Text(
            text = stringResource(
                when {
                    tuning -> R.string.zap_tuning
                    tunedActive -> R.string.zap_on_air
                    else -> R.string.zap_not_playing
                }
            ).uppercase(),
            style = ForgeCinematicType.tag.copy(color = stateColor),
            maxLines = 1
        )
        // A channel without a number shows only its name; with one, the number and name are joined
        // by two spaces, as in "7  News".
        val numberLabel = shown.number?.toString()
        Text(
            text = listOfNotNull(numberLabel, name).joinToString("  "),
            style = ForgeCinematicType.label.copy(color = colors.text1),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // The programme title takes the remaining width and is omitted while tuning or when there
        // is no current programme.
        now?.let {
            Text(
                text = it,
                style = ForgeCinematicType.caption.copy(color = colors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// Row of scope tabs: all, favorites, category and, when available, the previous tag.
@Composable
private fun ZapScopeTabs(
    scope: ZapScope,
    categoryName: String?,
    categoryFocus: FocusRequester,
    activeFocus: FocusRequester,
    onScope: (ZapScope) -> Unit,
    onPickCategory: () -> Unit,
    onLast: (() -> Unit)?
) {
    // Tab that matches the current scope, used both for the selected look and to decide which tab
    // carries the tab focus requester.
    val activeTab = zapScopeTab(scope)
    // The row consumes every D-pad up event, both down and up, so focus cannot leave the tabs
    // upwards.
    Row(
        modifier = Modifier.onPreviewKeyEvent { event ->
            event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left is consumed on the first tab, and right on whichever tab is last, so horizontal
        // moves stay inside the row at both ends.
        ZapTab(
            label = stringResource(R.string.zap_scope_all),
            selected = activeTab == ZapScopeTab.All,
            modifier = Modifier
                .activeIf(activeTab, ZapScopeTab.All, activeFocus)
                .onPreviewKeyEvent { event ->
                    // First tab: keep focus from leaving the row to the left
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT
                },
            onClick = remember(onScope) { { onScope(ZapScope.All) } }
        )
        ZapTab(
            label = stringResource(R.string.zap_scope_favorites),
            selected = activeTab == ZapScopeTab.Favorites,
            modifier = Modifier.activeIf(activeTab, ZapScopeTab.Favorites, activeFocus),
            heart = true,
            onClick = remember(onScope) { { onScope(ZapScope.Favorites) } }
        )
        // The category tab always carries categoryFocus and, when a category is the scope, the tab
        // requester too. weight(1f) gives it the leftover width, and long names are ellipsized.
        ZapTab(
            label = categoryName ?: stringResource(R.string.zap_scope_categories),
            selected = activeTab == ZapScopeTab.Category,
            modifier = Modifier
                .activeIf(activeTab, ZapScopeTab.Category, activeFocus)
                .focusRequester(categoryFocus)
                .weight(1f)
                .onPreviewKeyEvent { event ->
                    // Last tab in the row when there is no previous tag
                    onLast == null &&
                        event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                },
            chevron = true,
            onClick = onPickCategory
        )
        // Exists only when a previous channel can be reached; it is never shown as selected.
        if (onLast != null) {
            ZapTab(
                label = stringResource(R.string.zap_previous_tag),
                selected = false,
                modifier = Modifier.onPreviewKeyEvent { event ->
                    event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_RIGHT
                },
                onClick = onLast
            )
        }
    }
}

/**
 * Attaches the requester only to the tab that is active; every other tab keeps its modifier
 * unchanged.
 */
private fun Modifier.activeIf(
    activeTab: ZapScopeTab,
    tab: ZapScopeTab,
    focusRequester: FocusRequester
): Modifier = if (activeTab == tab) focusRequester(focusRequester) else this

/**
 * One pill-shaped tab. Its look follows this order: focused first, then selected, then at rest.
 */
@Composable
private fun ZapTab(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    heart: Boolean = false,
    chevron: Boolean = false,
    onClick: () -> Unit,
) {
    val c = ForgeCinematicColors
    // Tracks focus locally from onFocusChanged so colours can switch without any outside state.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeCinematicShapes.pill)
    val ink = when {
        focused -> c.textOnFocus
        selected -> c.accent
        else -> c.text2
    }
    Row(
        modifier = modifier
            .height(28.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when {
                    focused -> c.focus
                    selected -> c.accentSoft
                    else -> c.restFillSubtle
                },
            )
            .then(
                if (selected && !focused)
                    Modifier.border(1.dp, c.accent.copy(alpha = .45f), shape)
                else Modifier,
            )
            .semantics { this.selected = selected }
            .clickable(onClick = onClick, role = Role.Tab)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heart is filled while its tab is selected and tinted with the fixed focus tint while
        // focused.
        if (heart) {
            ForgeTvHeartIcon(
                filled = selected,
                tint = if (focused) GoldOnFocus else c.gold,
                iconSize = 11.dp,
            )
        }
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            style = ForgeCinematicType.label.copy(color = ink),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (chevron) {
            Text(
                text = "▾",
                style = ForgeCinematicType.caption.copy(color = ink),
            )
        }
    }
}

/**
 * One channel row: number, logo, name with tags, and a second line chosen by zapRowStatus. It
 * reports focus gains and losses through callbacks and selection through onSelect.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun ZapChannelRow(
    row: LiveChannelRow,
    roles: ZapRowRoles,
    nowMillis: Long,
    onFocused: () -> Unit,
    onUnfocused: () -> Unit,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ForgeCinematicColors
    // Remembered per channel id, so a recycled slot showing another channel starts unfocused.
    var focused by remember(row.id) { mutableStateOf(false) }
    // Rebuilt at most once per minute of the clock.
    val model = remember(row.name, row.epg, nowMillis / 60_000L) {
        forgeLiveRowModel(row, nowMillis)
    }
    // The second line depends on the row's roles and on whether the model found a current
    // programme.
    val status = zapRowStatus(roles, model.epg != null)
    val rowShape = RoundedCornerShape(8.dp)
    // Colour for the tuned stripe, number and glyph: accent when the tuned channel is active,
    // muted otherwise.
    val tunedRole = if (roles.tunedActive) c.accent else c.text3
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(RowHeight)
            .onFocusChanged {
                // Callbacks fire only on real transitions, compared with the local flag, so
                // repeated focus events with the same state do not notify twice.
                if (it.isFocused && !focused) onFocused()
                if (!it.isFocused && focused) onUnfocused()
                focused = it.isFocused
            }
            .clip(rowShape)
            .background(
                when {
                    focused -> c.focus
                    roles.tuned -> c.accentSoft
                    else -> Color.Transparent
                },
            )
            .then(
                if (roles.requested && !roles.tuned) {
                    Modifier.border(
                        1.5.dp,
                        c.accent.copy(alpha = if (focused) 1f else 0.7f),
                        rowShape,
                    )
                } else {
                    Modifier
                },
            )
            // Stripe on the tuned row, coloured by whether it is on air.
            .drawBehind {
                // A 3dp stripe on the left edge marks the tuned row only.
                if (roles.tuned) {
                    drawRect(
                        color = tunedRole,
                        size = Size(3.dp.toPx(), size.height),
                    )
                }
            }
            .clickable(onClick = onSelect, role = androidx.compose.ui.semantics.Role.Button)
            .padding(start = 8.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A missing number renders as empty text in the same 30dp column, so names stay aligned
        // across rows.
        Text(
            text = row.number?.toString() ?: "",
            modifier = Modifier.width(30.dp),
            style = ForgeCinematicType.caption.copy(
                color = when {
                    focused -> TextOnFocus2
                    roles.tuned -> tunedRole
                    else -> c.text3
                },
                textAlign = TextAlign.End,
            ),
            maxLines = 1,
        )
        LiveLogo(row.logoUrl, model.name.name, RowLogoW, RowLogoH)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Parsed name with its first quality tag.
                Text(
                    text = model.name.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = ForgeCinematicType.titleM.copy(
                        color = if (focused) c.textOnFocus else c.text1,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the first quality tag parsed from the name is shown.
                model.name.quality.firstOrNull()?.let { ZapQualityTag(it, focused) }
                if (row.isFavorite) {
                    ForgeTvHeartIcon(
                        filled = true,
                        tint = if (focused) GoldOnFocus else c.gold,
                        iconSize = 11.dp,
                    )
                }
                if (roles.previous) {
                    ZapPreviousTag(focused)
                }
                // Tuned row only: on air or not playing.
                if (roles.tuned) {
                    // The glyph has no text of its own, so the on-air or not-playing state is
                    // given as its content description.
                    val stateLabel = stringResource(
                        if (roles.tunedActive) R.string.zap_on_air else R.string.zap_not_playing,
                    )
                    ForgeGlyphTuned(
                        color = if (focused) AccentOnFocus else tunedRole,
                        modifier = Modifier.semantics { contentDescription = stateLabel },
                        size = 11.dp,
                    )
                }
            }
            // Name leaves the second line empty, Requested shows the tuning label, and Guide shows
            // the current title with a 28dp progress bar, or nothing if the model has no guide
            // data.
            when (status) {
                ZapRowStatus.Name -> Unit
                ZapRowStatus.Requested -> {
                    Text(
                        text = stringResource(R.string.zap_tuning),
                        style = ForgeCinematicType.caption.copy(
                            color = if (focused) AccentOnFocus else c.accent,
                            lineHeight = 15.sp,
                        ),
                        maxLines = 1,
                    )
                }
                ZapRowStatus.Guide -> {
                    val epg = model.epg
                    if (epg != null) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = epg.now.title,
                                modifier = Modifier.weight(1f),
                                style = ForgeCinematicType.caption.copy(
                                    color = if (focused) LiveOnFocus else c.text2,
                                    lineHeight = 15.sp,
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            ForgeCinematicProgressBar(
                                progress = epg.now.progress,
                                modifier = Modifier.width(28.dp),
                                color = if (focused) LiveOnFocus else c.live,
                                height = 3.dp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Small outlined tag; its text and outline use the fixed focus tint on a focused row.
 */
@Composable
private fun ZapQualityTag(text: String, onFocus: Boolean) {
    val tint = if (onFocus) TextOnFocus2 else ForgeCinematicColors.text3
    Text(
        text = text,
        style = ForgeCinematicType.tag.copy(color = tint, fontSize = 9.sp, lineHeight = 11.sp),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, tint.copy(alpha = 0.45f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * Outlined tag marking the previous channel, prefixed with a return arrow.
 */
@Composable
private fun ZapPreviousTag(onFocus: Boolean) {
    val tint = if (onFocus) TextOnFocus2 else ForgeCinematicColors.text2
    Text(
        text = "↺ ${stringResource(R.string.zap_previous_tag).uppercase()}",
        style = ForgeCinematicType.tag.copy(color = tint, fontSize = 9.sp, lineHeight = 11.sp),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, tint.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * Part of the zap explorer screen: draws the focused channel card with its
 * current and next programme, progress and remaining minutes.
 */
@Composable
private fun ZapFocusDeck(row: LiveChannelRow?, nowMillis: Long) {
    // Clock formatter used for the programme start and stop times.
    val hm = rememberForgeClock()
    val shape = RoundedCornerShape(10.dp)
    // The card keeps a fixed 70dp height whatever it shows; with no focused row it stays an empty
    // card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        ForgeCinematicColors.surface2.copy(alpha = 0.85f),
                        ForgeCinematicColors.surface1.copy(alpha = 0.7f),
                    ),
                ),
            )
            .border(1.dp, ForgeCinematicColors.line, shape)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A null row ends the column here and leaves the card empty.
        val ch = row ?: return@Column
        // The guide is resolved for the given time; null means no current programme, and the card
        // shows only the no-guide text.
        val epg = forgeLiveEpg(ch.epg, nowMillis)
        if (epg == null) {
            Text(
                text = stringResource(R.string.live_no_guide),
                style = ForgeCinematicType.caption,
                maxLines = 2,
            )
            return@Column
        }
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.live_now).uppercase(),
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.live),
            )
            Text(
                text = epg.now.title,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Start and stop of the current programme, joined by an en dash.
            Text(
                text = "${hm(epg.now.startMillis)} – ${hm(epg.now.stopMillis)}",
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
        Row(
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ForgeCinematicProgressBar(
                progress = epg.now.progress,
                color = ForgeCinematicColors.live,
                height = 3.dp,
                modifier = Modifier.weight(1f),
            )
            // Minutes until the current programme stops, used as both the plural quantity and the
            // shown number.
            val remaining = forgeLiveMinutesLeft(epg.now.stopMillis, nowMillis)
            Text(
                text = pluralStringResource(R.plurals.live_minutes_left, remaining, remaining),
                style = ForgeCinematicType.caption,
                maxLines = 1,
            )
        }
        // The next-programme line is drawn only when the guide has one.
        val next = epg.next
        if (next != null) {
            Row(
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(R.string.live_next).uppercase(),
                    style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
                )
                Text(
                    text = next.title,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = hm(next.startMillis),
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Searchable category list: a search field on top and rows that pick a category with Enter or the
 * D-pad centre. focusRequester goes on the current category row, and upTarget is where up from the
 * search field leads.
 */
@Composable private fun ZapCategoryPicker(
    categories: List<LiveCategoryRow>,
    current: String?,
    focusRequester: FocusRequester,
    upTarget: FocusRequester,
    originalNames: Map<LiveCategoryId, String>,
    onPick: (LiveCategoryRow) -> Unit,
) {
    val c = ForgeCinematicColors
    var query by remember { mutableStateOf("") }
    val coroutineScope = rememberCoroutineScope()
    val searchFocusRequester = remember { FocusRequester() }
    // The rows are filtered as guide categories and then mapped back to the rows by id.
    val displayedCategories = remember(categories, originalNames, query) {
        val entries = categories.map {
            GuideCategoryEntry(it.id, it.name, GuideCategoryKind.Provider, it.channelCount)
        }
        val categoriesById = categories.associateBy { it.id }
        filterGuideCategories(
            entries,
            originalNames,
            query,
        ) { it.displayName }
            .mapNotNull { category -> categoriesById[category.id] }
    }
    // Position of the current category in the filtered list; a category that is filtered out or
    // absent gives -1, which becomes 0, so the first row takes the requester.
    val currentIndex = displayedCategories.indexOfFirst { it.id.value == current }.coerceAtLeast(0)
    // The list opens two rows above the current category; this initial index applies only when the
    // state is first created, not when the query changes.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0),
    )
    // With nothing to show, focus goes back to the search field after the next frame.
    LaunchedEffect(displayedCategories.isEmpty()) {
        if (displayedCategories.isEmpty()) {
            withFrameNanos {}
            searchFocusRequester.requestFocus()
        }
    }
    Column {
        ForgeTvSearchField(
            value = query,
            onValueChange = { query = it },
            label = stringResource(R.string.category_manager_search),
            identity = "zap-category-search",
            tvFocusRequester = searchFocusRequester,
            upFocusRequester = upTarget,
            onFocused = {},
            onMoveDown = {
                // Moves from the search field to the current category in the list.
                if (displayedCategories.isNotEmpty()) {
                    // Down from the search field scrolls to the current row, waits one frame for
                    // it to compose and attach its requester, then focuses it; with no rows it
                    // does nothing.
                    coroutineScope.launch {
                        listState.scrollToItem(currentIndex)
                        withFrameNanos {}
                        focusRequester.requestFocus()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            cinematic = true,
        )
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            itemsIndexed(displayedCategories, key = { _, category -> category.id.value }) { index, category ->
                val isSelected = category.id.value == current
                var focused by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .then(if (index == currentIndex) Modifier.focusRequester(focusRequester) else Modifier)
                        .then(if (index == 0) Modifier.focusProperties { up = searchFocusRequester } else Modifier)
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent {
                            // Only the key-down of Enter or the D-pad centre picks and is
                            // consumed; key-up and all other keys pass on.
                            if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.DirectionCenter)) {
                                onPick(category); true
                            } else false
                        }
                        .focusable()
                        .background(if (focused) c.restFill else Color.Transparent)
                        .padding(start = 16.dp, end = 14.dp, top = 11.dp, bottom = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selected category stays gold even when focused; focus or selection makes
                    // the name bold.
                    Text(category.name, modifier = Modifier.weight(1f), color = if (isSelected) c.gold else if (focused) c.text1 else c.text2,
                        fontSize = 12.sp, fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Channel count for the category, in bold.
                    Text(category.channelCount.toString(), color = c.text3, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Top-level helpers for the Zap explorer: small state readers and writers, a bottom fade
// modifier, and the launch used to scroll the category list.

private fun categoryPickerValue(state: MutableState<String>): String {
    // Reads the current text from the holder.
    return state.value
}

// Scrolls the category list to the given index and moves focus there, if the list has entries.
private fun launchCategoryScroll(
    list: List<String>,
    coroutineScope: CoroutineScope,
    categoryListState: LazyListState,
    index: Int,
    firstItemFocus: FocusRequester
) {
    // An empty list launches nothing. Otherwise one coroutine scrolls to the index and requests
    // focus right after the scroll returns, with no frame wait in between.
    if (list.isNotEmpty()) {
        coroutineScope.launch {
            categoryListState.scrollToItem(index)
            firstItemFocus.requestFocus()
        }
    }
}

/**
 * Reads and writes a Boolean holder directly.
 */
internal fun categoryFlag(block: MutableState<Boolean>): Boolean = block.value
internal fun setCategoryFlag(block: MutableState<Boolean>, value: Boolean) { block.value = value }
/**
 * Draws the content first and then a 22dp gradient over its bottom, from transparent to the nearly
 * opaque background: at 500px tall and density 2, the fade covers 456px to 500px.
 */
private fun Modifier.zapBottomFade(): Modifier = drawWithContent {
    drawContent()
    val fadeHeight = 22.dp.toPx()
    val gradient = Brush.verticalGradient(
        colors = listOf(
            Color.Transparent,
            ForgeCinematicColors.bg0.copy(alpha = 0.92f)
        ),
        startY = size.height - fadeHeight,
        endY = size.height
    )
    drawRect(
        brush = gradient,
        topLeft = Offset(0f, size.height - fadeHeight),
        size = Size(size.width, fadeHeight)
    )
}
/**
 * Returns the callback currently held in the State.
 */
internal fun explorerActionHandler(block: State<(ZapExplorerAction) -> Unit>): (ZapExplorerAction) -> Unit = block.value
/**
 * One-line writers that store the given value in the holder; the Int ones write intValue directly.
 */
internal fun setNumberEntry(block: MutableState<ZapNumberEntry?>, value: ZapNumberEntry?) { block.value = value }
internal fun setFirstVisibleIndex(block: MutableIntState, value: Int) { block.intValue = value }
private fun setFocusedIndex(block: MutableIntState, value: Int) { block.intValue = value }
internal fun setEpgMap(block: MutableState<Map<LiveChannelId, LiveEpgChannelUi>>, value: Map<LiveChannelId, LiveEpgChannelUi>) { block.value = value }
/**
 * Returns the loader currently held in the State.
 */
internal fun epgLoader(block: State<suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>>): suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi> = block.value
private fun setZapScope(block: MutableState<ZapScope>, value: ZapScope) { block.value = value }
private fun setCategory(block: MutableState<String>, value: String) { block.value = value }
