/*
 * Draws one category row of a lazy list as a chip whose label joins the category name and channel
 * count, marked selected when its id matches the loaded screen's selected category. Each call
 * looks up the row by index and builds four handlers: click, focus properties, focus change and
 * preview key. It keeps them with remember so they survive recomposition. The handlers share the
 * search-target, focus-id and focus-target states and the focus requesters passed in, which link
 * this chip to the category search field, the channel search field and the channel list. Only one
 * chip per composition gets the category focus requester.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable lazy-item function type, so an instance can be passed straight in as
 * item content; every dependency is fixed when the instance is built.
 */
internal class CategoryItemContent(
    private val items: List<LiveCategoryRow>,
    private val screen: LiveCatalogScreen.Loaded,
    private val selectCategory: (LiveCategoryRow) -> Unit,
    private val visibleCategoryFocusId: LiveCategoryId?,
    private val categoryFocus: FocusRequester,
    private val lastSearchState: MutableState<LiveTvSearchTarget>,
    private val visibleChannels: List<LiveChannelRow>,
    private val categoryResultsFocusedState: MutableState<Boolean>,
    private val focusedCategoryIdState: MutableState<LiveCategoryId?>,
    private val categoryFocusTargetIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val visibleChannelFocusId: LiveChannelId?,
    private val channelFocusTargetIdState: MutableState<String?>,
    private val channelList: LazyListState,
    private val channelSearchFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    /**
     * The extension receiver of the function type becomes the explicit itemScope parameter; the
     * body does not use it.
     */
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list, so it must be below items.size; otherwise the lookup
        // throws IndexOutOfBoundsException.
        val category = items[index]
        // Name and count are separated by two spaces, so a category "News" with 12 channels gives
        // "News  12".
        val label = "${category.name}  ${category.channelCount}"
        val selected = category.id == screen.selectedCategoryId
        // Keyed on selectCategory and category, so the same click action is reused until either
        // one changes.
        val onCategoryClick =
            remember(
                selectCategory,
                category,
            ) {
                categorySelectAction(
                    selectCategory = selectCategory,
                    category = category,
                )
            }
        // Only the chip whose id equals visibleCategoryFocusId gets categoryFocus; when that id is
        // null, no chip can be focused through the requester.
        val focusModifier =
            if (visibleCategoryFocusId != null && category.id == visibleCategoryFocusId) {
                Modifier.focusRequester(categoryFocus)
            } else {
                Modifier
            }
        // Rebuilt only when the search-target state or the visible channel list changes; the focus
        // requesters it captures are not part of the key.
        val searchKeyHandler =
            remember(
                lastSearchState,
                visibleChannels,
            ) {
                categorySearchKeyHandler(
                    lastSearchState = lastSearchState,
                    visibleChannels = visibleChannels,
                    channelSearchFocus = channelSearchFocus,
                    channelFocus = channelFocus,
                    categorySearchFocus = categorySearchFocus,
                )
            }
        // Keyed on category so each chip reports its own category into the shared focused-id and
        // target-id states.
        val focusChangeHandler =
            remember(
                categoryResultsFocusedState,
                focusedCategoryIdState,
                category,
                categoryFocusTargetIdState,
            ) {
                categoryFocusChangeHandler(
                    categoryResultsFocusedState = categoryResultsFocusedState,
                    focusedCategoryIdState = focusedCategoryIdState,
                    category = category,
                    categoryFocusTargetIdState = categoryFocusTargetIdState,
                )
            }
        val channelKeyHandler =
            remember(
                scope,
                lastSearchState,
                visibleChannels,
                visibleChannelFocusId,
                channelFocusTargetIdState,
                channelList,
            ) {
                // The category search field is passed as the source focus, and the channel focused
                // in the current view is the starting channel.
                channelPreviewKeyHandler(
                    scope = scope,
                    lastSearchState = lastSearchState,
                    visibleChannels = visibleChannels,
                    sourceFocus = categorySearchFocus,
                    channelSearchFocus = channelSearchFocus,
                    initialChannelId = visibleChannelFocusId,
                    channelFocusTargetIdState = channelFocusTargetIdState,
                    channelList = channelList,
                    channelFocus = channelFocus,
                )
            }
        // Modifier order matters: the optional focus requester comes first, and the preview key
        // handler sees key events before the chip's own key handling.
        ForgeTvCategoryChip(
            text = label,
            selected = selected,
            onClick = onCategoryClick,
            modifier =
                Modifier
                    .then(focusModifier)
                    .focusProperties(searchKeyHandler)
                    .onFocusChanged(focusChangeHandler)
                    .onPreviewKeyEvent(channelKeyHandler),
        )
    }
}
