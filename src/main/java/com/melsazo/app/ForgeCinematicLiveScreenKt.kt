package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the channel search field's contentDescription; the visible placeholder text comes from
 * the string resource instead.
 */
private const val ForgeLiveSearchPlaceholder = "cinematic-live-channels"

// Body of the live TV screen: the category index, the channel column with
// its search field and list, and the stage on the right.
@Composable
private fun BoxWithConstraintsScope.ForgeCinematicLiveBoxContent(
    loaded: LiveCatalogScreen.Loaded,
    hidden: List<LiveCategoryRow>,
    categoryListState: LazyListState,
    categoryQuery: MutableState<String>,
    categoryFocus: FocusRequester,
    selectedCategoryId: LiveCategoryId?,
    categoryListFocus: FocusRequester,
    channelSearchFocus: FocusRequester,
    searchTarget: MutableState<LiveTvSearchTarget>,
    selectedCategory: MutableState<LiveCategoryId?>,
    scope: CoroutineScope,
    categoryHighlight: MutableState<Boolean>,
    hoveredCategory: MutableState<LiveCategoryId?>,
    filteredChannels: List<LiveChannelRow>,
    selectedChannelId: LiveChannelId?,
    channelFocusTarget: MutableState<LiveChannelId?>,
    channelListState: LazyListState,
    actions: ForgeCinematicLiveActions,
    selectedChannel: LiveChannelRow?,
    selectedEpgSnapshot: LiveEpgSnapshot?,
    channelsLoaded: Boolean,
    focusedChannelId: LiveChannelId?,
    stageTitle: String?,
    stageAction: (LiveChannelRow, Long, Long) -> Unit,
    onPreviousDayChannel: (String) -> Unit,
    channelPreviousDay: Boolean,
    selectedEpgFocus: FocusRequester,
    epgGuideFocus: FocusRequester,
    stageInfoFocus: FocusRequester,
    playerBackFocus: FocusRequester,
    channelFocus: FocusRequester,
    channelQuery: MutableState<String>,
    channelItemScale: Float,
    channelListThemeKey: MutableState<String?>,
    stageNoticeDismissed: MutableState<Boolean>,
    stageRetryReveal: MutableState<Int>,
    epgGuideVisible: MutableState<Boolean>,
    epgGuideUserClosed: MutableState<Boolean>,
    clockNowMillis: MutableLongState,
    channelEpgFallbackChannelId: MutableState<String?>,
    previousDayChannelId: String,
    channelEpgFallbackStartMs: State<Long>,
    channelEpgFallbackEndMs: State<Long>,
) {
    val listWidth = maxWidth - PadStart
    // Subtracts both horizontal paddings so the column split matches the space left inside the
    // padded Row. The result is truncated to whole dp: with 960.5dp and 48dp on each side it gets
    // 864.
    val layout = forgeLiveColumns((listWidth - PadEnd).value.toInt())

    // Bottom padding is zero so the lists run to the bottom edge of the screen.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = PadStart, top = PadTop, end = PadEnd, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        val categoryQueryValue = readCategoryQuery(categoryQuery)
        // Keyed on the state holder itself, not its value. The lambda stays the same across
        // recompositions, and each call writes the current query.
        val onCategoryQuery = remember(categoryQuery) {
            { value: String -> writeCategoryQuery(categoryQuery, value) }
        }
        val onCategoryClear = remember(searchTarget) {
            { setSearchTarget(searchTarget, LiveTvSearchTarget.Categories) }
        }
        // Remembered against every value the focus action reads. The callback is rebuilt only when
        // the category list, the selection or the list state changes.
        val onCategorySelect = remember(
            hidden,
            selectedCategoryId,
            selectedCategory,
            scope,
            categoryListState,
        ) {
            {
                categoryFocusAction(
                    hidden,
                    scope,
                    selectedCategoryId,
                    selectedCategory,
                    categoryListState,
                    categoryFocus,
                )
            }
        }
        val onCategoryFocus = remember(scope) {
            { focusCategoryList(scope, categoryListFocus) }
        }
        // The highlight flag follows both gain and loss. Hovered and selected category change only
        // on gain, so the last highlighted category stays selected after the row loses highlight.
        val onCategoryRow = remember(categoryHighlight, hoveredCategory, selectedCategory) {
            { category: LiveCategoryRow, highlighted: Boolean ->
                setCategoryHighlight(categoryHighlight, highlighted)
                if (highlighted) {
                    setHoveredCategory(hoveredCategory, category.id)
                    setSelectedCategory(selectedCategory, category.id)
                }
            }
        }
        val onChannelFocus = remember(
            filteredChannels,
            selectedChannelId,
            channelFocusTarget,
            scope,
            channelListState,
        ) {
            {
                // With an empty filtered list there is no row to move focus to, so the request is
                // skipped.
                if (filteredChannels.isNotEmpty()) {
                    requestChannelFocus(selectedChannelId, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
                }
            }
        }
        LiveIndex(
            loaded = loaded,
            categories = hidden,
            listState = categoryListState,
            query = categoryQueryValue,
            onQueryChange = onCategoryQuery,
            focus = categoryFocus,
            selected = selectedCategoryId,
            listFocus = categoryListFocus,
            searchFocus = channelSearchFocus,
            onClear = onCategoryClear,
            onSelect = onCategorySelect,
            onFocus = onCategoryFocus,
            onRow = onCategoryRow,
            onChannelFocus = onChannelFocus,
            selectCategory = actions.selectCategory,
            manageCategory = actions.manageCategory,
            modifier = Modifier
                .width(layout.index.dp)
                .fillMaxHeight(),
        )

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier
                .width(layout.channels.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header has a fixed height, so the list starts at the same offset whether or not
            // the count text is present.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HeaderHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeTvSearchField(
                    value = readChannelQuery(channelQuery),
                    onValueChange = remember(channelQuery) {
                        { value: String -> writeChannelQuery(channelQuery, value) }
                    },
                    placeholder = stringResource(R.string.live_search_channels),
                    contentDescription = ForgeLiveSearchPlaceholder,
                    focusRequester = channelSearchFocus,
                    picker = FocusRequester.Cancel,
                    pickerTag = categoryListFocus,
                    onNext = remember(searchTarget) {
                        { setSearchTarget(searchTarget, LiveTvSearchTarget.Channels) }
                    },
                    onSubmit = remember(
                        filteredChannels,
                        selectedChannelId,
                        channelFocusTarget,
                        scope,
                        channelListState,
                    ) {
                        {
                            // Submitting the search moves focus into the list only when the filter
                            // left at least one channel.
                            if (filteredChannels.isNotEmpty()) {
                                requestChannelFocus(selectedChannelId, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(ControlHeight),
                    autoFocus = true,
                ) {
                    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
                }
                Spacer(Modifier.width(ForgeCinematicSpacing.s12))
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.live_channels_count, filteredChannels.size, filteredChannels.size),
                    maxLines = 1,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                )
            }
            Spacer(Modifier.height(HeaderGap))
            // An empty result replaces the whole list with a message. That message depends on the
            // loaded catalog and the current channel query.
            if (filteredChannels.isEmpty()) {
                LiveEmpty(liveEmptyText(loaded, readChannelQuery(channelQuery)))
            } else {
                LiveListScrollSpec {
                    // Passed as a lambda so canScrollBackward is read when the fade asks for it,
                    // not captured once when the list is composed.
                    val canFadeTop = remember(channelListState) {
                        { channelListState.canScrollBackward }
                    }
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .liveEdgeFade(canFadeTop, ListFadeTop, ListFadeBottom),
                        state = channelListState,
                        contentPadding = PaddingValues(top = 2.dp, bottom = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(ChannelRowGap),
                    ) {
                        // Keys are the channel id values, so an item keeps its state when
                        // filtering shifts it to a new index. Ids must be unique within
                        // filteredChannels, because LazyColumn rejects a repeated key.
                        itemsIndexed(filteredChannels, key = { _, c -> c.id.value }) { index, channel ->
                            LiveChannelListItem(
                                index,
                                channel,
                                filteredChannels,
                                focusedChannelId,
                                channelItemScale,
                                channelListThemeKey,
                                categoryQuery,
                                channelQuery,
                                categoryListState,
                                channelListState,
                                searchTarget,
                                hoveredCategory,
                                actions,
                                stageNoticeDismissed,
                                stageRetryReveal,
                                selectedChannelId,
                                channelFocus,
                                epgGuideVisible,
                                epgGuideUserClosed,
                                channelFocusTarget,
                                scope,
                                hidden,
                                selectedCategoryId,
                                selectedCategory,
                                clockNowMillis,
                                channelSearchFocus,
                                categoryFocus,
                                selectedEpgFocus,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.width(20.dp))

        val nowMs = readClockMillis(clockNowMillis)
        val stageEpgState = selectedEpgSnapshot?.state
        val stageHint = forgeLiveOkHint(selectedChannel?.id, focusedChannelId, channelsLoaded)
        // A fallback channel id reaches the stage only when it equals previousDayChannelId; any
        // other id, or none, passes null.
        val guideTarget = readEpgChannelId(channelEpgFallbackChannelId)?.takeIf { it == previousDayChannelId }
        val guideWindowStart = channelEpgFallbackStartMs.value
        val guideWindowEnd = channelEpgFallbackEndMs.value
        // Rebuilt only when selectedChannel changes; with no selected channel, activation does
        // nothing.
        val onActivate = remember(selectedChannel) {
            {
                if (selectedChannel != null) {
                    activateChannel(
                        focusedChannelId,
                        actions,
                        categoryListState,
                        channelListState,
                        channelListThemeKey,
                        categoryQuery,
                        channelQuery,
                        searchTarget,
                        hoveredCategory,
                        selectedChannel,
                    )
                }
            }
        }
        // Toggling favorite with no selected channel does nothing.
        val onStageFavorite = remember(selectedChannel, actions) {
            {
                if (selectedChannel != null) {
                    actions.toggleFavorite(selectedChannel)
                }
            }
        }
        val openLiveGuide = actions.openGuide
        val stageRefreshGuide = actions.refreshGuide
        val onStagePreviousDay = remember(selectedChannelId, filteredChannels, channelFocusTarget, scope, channelListState) {
            {
                requestChannelFocus(selectedChannelId, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
            }
        }
        LiveStage(
            row = selectedChannel,
            clock = nowMs,
            state = stageEpgState,
            ready = channelsLoaded,
            hint = stageHint,
            title = stageTitle,
            action = stageAction,
            previousDayChannel = guideTarget,
            onPreviousDayChannel = onPreviousDayChannel,
            previousDayStart = guideWindowStart,
            previousDayEnd = guideWindowEnd,
            previousDay = channelPreviousDay,
            previousDayFocus = selectedEpgFocus,
            guideFocus = epgGuideFocus,
            retryFocus = stageInfoFocus,
            backFocus = playerBackFocus,
            onActivate = onActivate,
            onToggleFavorite = onStageFavorite,
            openGuide = openLiveGuide,
            refreshGuide = stageRefreshGuide,
            onFocusChannel = onStagePreviousDay,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}
