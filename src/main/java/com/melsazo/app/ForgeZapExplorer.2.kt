package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.playback.zapping.ZapCommand
import com.melsazo.app.shared.playback.zapping.ZapScope
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private val PanelFade = 160.dp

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
    val onAction by rememberUpdatedState(onAction)
    val channels = state.channels
    val zap = state.zap

    var picker by remember { mutableStateOf(false) }
    var entry by remember { mutableStateOf(ZapNumberEntry()) }
    var focusedId by remember { mutableStateOf<LiveChannelId?>(null) }
    var anchorId by remember { mutableStateOf(zapExplorerInitialFocus(channels, zap)) }
    var anchorIndex by remember { mutableIntStateOf(0) }
    var focusTick by remember { mutableIntStateOf(1) }
    val anchorFocus = remember { FocusRequester() }
    val categoryButtonFocus = remember { FocusRequester() }
    val pickerFocus = remember { FocusRequester() }
    val tabFocus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Keyed on the epoch and the connection, so a change of either starts this map empty again and
    // no guide data from before is shown.
    var visibleEpg by remember(authorizationEpoch, zap?.connectionId) {
        mutableStateOf<Map<LiveChannelId, LiveEpgChannelUi>>(emptyMap())
    }
    var clock by remember { mutableStateOf(nowMillis) }
    // Read through updated state so the fetch below always calls the newest lookup without
    // restarting the effect when only the lambda changes.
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
        if (!visible || latestLookup == null) return@LaunchedEffect
        // Re-emits whenever the visible rows or the focused id change; collectLatest cancels a
        // lookup still running for an older set of ids.
        snapshotFlow {
            // While the picker is open only the tuned and requested channels are fetched, since no
            // channel rows are shown.
            val onScreen = if (picker) {
                emptyList()
            } else {
                listState.layoutInfo.visibleItemsInfo.mapNotNull { channels.getOrNull(it.index)?.id }
            }
            (onScreen + listOfNotNull(focusedId.takeUnless { picker }, tunedChannel?.id, requestedChannel?.id))
                .distinct()
        }.collectLatest { ids ->
            val lookup = latestLookup ?: return@collectLatest
            // Replaces the whole map, so rows that left the screen drop their guide data until
            // they are fetched again.
            visibleEpg = lookup(ids)
            clock = System.currentTimeMillis()
        }
    }
    // With a lookup, shown times follow the guide clock instead of the caller's.
    val now = if (lookupEpg == null) nowMillis else clock

    // Opening the panel re-anchors on the initial focus; closing it clears digit entry and the picker.
    androidx.compose.runtime.LaunchedEffect(visible) {
        if (visible) {
            anchorId = zapExplorerInitialFocus(channels, zap)
            focusTick++
        } else {
            entry = ZapNumberEntry()
            picker = false
        }
    }

    // A refresh of the same scope keeps the anchor near its old place; a new scope starts over.
    var lastScope by remember { mutableStateOf(state.scope) }
    androidx.compose.runtime.LaunchedEffect(channels, state.scope) {
        val sameScope = lastScope == state.scope
        lastScope = state.scope
        // Taken before the anchor is reassigned: focus is only moved when the focused row was the
        // anchor and the refresh removed it.
        val anchorLost = anchorId != null && focusedId == anchorId && channels.none { it.id == anchorId }
        anchorId = if (sameScope && anchorId != null) {
            // Falls back on the last focused index, so a removed row hands the anchor to a
            // neighbour instead of jumping to the top.
            channels.getOrNull(zapExplorerRestoreIndex(channels, anchorId, anchorIndex))?.id
        } else {
            zapExplorerInitialFocus(channels, zap)
        }
        // A plain refresh of the same scope leaves focus alone so the user's position is not
        // stolen.
        if (!sameScope || anchorLost) focusTick++
    }
    // Brings the anchored row into view and focuses it; without a listed anchor the tabs take focus.
    androidx.compose.runtime.LaunchedEffect(focusTick, visible) {
        // While the picker is open its own effect below takes focus.
        if (!visible || picker) return@LaunchedEffect
        val index = channels.indexOfFirst { it.id == anchorId }
        if (index < 0) {
            // Waits one frame so the target is laid out before focus is requested; requestFocus
            // throws when its requester is not attached, hence runCatching.
            withFrameNanos {}
            runCatching { tabFocus.requestFocus() }
            return@LaunchedEffect
        }
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        if (visibleItems.none { it.index == index }) {
            // Leaves two rows above the anchor in view; index 10 scrolls to 8, while index 1 or 0
            // scrolls to 0.
            listState.scrollToItem((index - 2).coerceAtLeast(0))
        }
        withFrameNanos {}
        runCatching { anchorFocus.requestFocus() }
    }

    // Digit-entry window — a multi-digit number needs a quiet pause, then tunes, then clears.
    androidx.compose.runtime.LaunchedEffect(entry, visible) {
        if (visible && entry.isActive()) {
            // Each new digit changes entry and restarts this wait, so the number is submitted 1.5
            // s after the last key; hiding the panel cancels it.
            delay(1_500)
            // The entry is cleared even when it yields no command.
            entry.command()?.let { onAction(ZapExplorerAction.Submit(it)) }
            entry = ZapNumberEntry()
        }
    }

    val focusedRow = withEpg(channels.firstOrNull { it.id == focusedId })

    // Back closes the category picker first; from the list it closes the panel.
    fun onBack() {
        if (picker) {
            picker = false
            runCatching { categoryButtonFocus.requestFocus() }
        } else {
            entry = ZapNumberEntry()
            onAction(ZapExplorerAction.Close)
        }
    }

    BackHandler(visible) {
        onBack()
    }

    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(panelWidth + PanelFade)
            // Veil fading out across PanelFade, plus a thin accent rule on the left edge.
            .drawBehind {
                // Fraction of the box covered by the panel; with 400dp panel plus 160dp fade, edge
                // is about 0.714, so the veil goes solid until about 0.586 and fades out over the
                // rest.
                val edge = panelWidth.toPx() / size.width
                drawRect(
                    brush = Brush.horizontalGradient(
                        0f to colors.bg0.copy(alpha = 0.97f),
                        0.82f * edge to colors.bg0.copy(alpha = 0.93f),
                        edge to colors.bg0.copy(alpha = 0.78f),
                        1f to Color.Transparent,
                    )
                )
                // A 2dp strip down the full height, transparent at both ends.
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
            .onPreviewKeyEvent { event ->
                if (!visible || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Escape is taken here, before the focused child sees it, so it behaves like Back.
                if (event.key == Key.Escape) {
                    onBack()
                    return@onPreviewKeyEvent true
                }
                // In the picker, keys go on to the category list, so digits do not start an entry.
                if (picker) return@onPreviewKeyEvent false
                // Keys without a digit character pass through, which keeps arrow and select keys
                // working for focus.
                val digit = event.utf16CodePoint.toChar().digitToIntOrNull() ?: return@onPreviewKeyEvent false
                entry = entry.append(digit)
                true
            }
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
            ZapScopeTabs(
                state.scope,
                currentCategory,
                categoryButtonFocus,
                tabFocus,
                { scope -> onAction(ZapExplorerAction.Scope(scope)) },
                {
                    // Opening the picker throws away a half-typed number.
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
                    val selectedCategoryId = (state.scope as? ZapScope.Category)?.id
                    ZapCategoryPicker(
                        selectableCategories,
                        selectedCategoryId,
                        pickerFocus,
                        categoryButtonFocus,
                        state.originalCategoryNames,
                        { category ->
                            picker = false
                            onAction(ZapExplorerAction.Scope(zapCategoryScope(category.id)))
                            // Asks for focus again so the list focuses its anchor once the picker
                            // has closed.
                            focusTick++
                        },
                    )
                } else if (channels.isEmpty()) {
                    Text(
                        text = stringResource(
                            if (state.scope == ZapScope.Favorites) R.string.zap_empty_favorites
                            else R.string.zap_empty_scope
                        ),
                        style = ForgeCinematicType.body,
                        modifier = Modifier.padding(start = 6.dp, top = 24.dp),
                    )
                } else {
                    // focusRestorer returns focus to the last focused row when focus comes back
                    // into the list.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRestorer()
                            .zapBottomFade(),
                    ) {
                    itemsIndexed(
                        channels,
                        key = { _, row -> row.id.value },
                    ) { index, row ->
                        ZapChannelRow(
                            row = withEpg(row) ?: row,
                            zap = zap,
                            nowMillis = now,
                            focusRequester = if (row.id == anchorId) anchorFocus else null,
                            upFocus = if (index == 0) tabFocus else null,
                            onFocused = {
                                focusedId = row.id
                                anchorId = row.id
                                anchorIndex = index
                            },
                            onClick = { onAction(ZapExplorerAction.Tune(row.id)) },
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
