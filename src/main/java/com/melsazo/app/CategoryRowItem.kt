/*
 * Renders one category chip for each lazy-list index in the live TV browser and connects its focus
 * and key handling to state it shares with the channel list. The owner builds one instance from
 * the loaded screen, the visible categories and channels, the focus requesters and the
 * MutableState holders, then calls it from a lazy item with an index. Each chip reads its row from
 * items and checks itself against the screen's selected category. It then attaches handler objects
 * for selection, focus properties, focus changes and preview key events. Those handlers get the
 * shared MutableState holders, so every chip, the channel list and the owner work from the same
 * focus and search state.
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.CoroutineScope

// Lazy list item content: one category chip of the live TV browser.
internal class CategoryRowItem(
    private val items: List<LiveCategoryRow>,
    private val screen: LiveCatalogScreen.Loaded,
    private val selectCategory: (LiveCategoryRow) -> Unit,
    private val visibleCategoryFocusId: LiveCategoryId?,
    private val categoryFocus: FocusRequester,
    private val lastSearch: MutableState<TvSearchContext?>,
    private val visibleChannels: List<LiveChannelRow>,
    private val categoryResultsFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<LiveCategoryId?>,
    private val categoryFocusTargetId: MutableState<LiveCategoryId?>,
    private val scope: CoroutineScope,
    private val visibleChannelFocusId: LiveChannelId?,
    private val channelFocusTargetId: MutableState<LiveChannelId?>,
    private val channelList: LazyListState,
    private val channelSearchFocus: FocusRequester,
    private val channelFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
) {
    /**
     * Called once per lazy item, and index must lie within items because items[index] throws
     * otherwise. Each handler is built inside remember, so the same instance is reused across
     * recompositions until one of its listed keys changes, which keeps the modifier inputs stable.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val category = items[index]
            // Puts the category name and its channel count into the localized label as format
            // arguments: a row named News with 12 channels passes News and 12.
            val label = stringResource(R.string.cs_category_with_count, category.name, category.channelCount)
            // Only the chip whose id equals the screen's selected category id is drawn as
            // selected.
            val selected = category.id == screen.selectedCategoryId
            // Keyed on the callback and the row, so a new select action is created only when
            // either of them changes.
            val onSelect = remember(selectCategory, category) { SelectCategoryAction(selectCategory, category) }
            // The focusRequester modifier goes only on the chip whose id matches
            // visibleCategoryFocusId. With unique ids, at most one chip carries categoryFocus, and
            // when that id is null no chip carries it.
            ForgeTvCategoryChip(
                label,
                selected,
                onSelect,
                Modifier
                    .then(if (visibleCategoryFocusId != null && category.id == visibleCategoryFocusId) Modifier.focusRequester(categoryFocus) else Modifier)
                    .focusProperties(
                        remember(lastSearch, visibleChannels) {
                            // Rebuilt when the last search holder or the visible channel list
                            // changes. It also receives the requesters for the channel list and
                            // both search fields.
                            CategoryFocusProperties(
                                lastSearch = lastSearch,
                                visibleChannels = visibleChannels,
                                channelSearchFocus = channelSearchFocus,
                                channelFocus = channelFocus,
                                categorySearchFocus = categorySearchFocus,
                            )
                        },
                    )
                    .onFocusChanged(
                        remember(categoryResultsFocused, focusedCategoryId, category, categoryFocusTargetId) {
                            // Receives this chip's row together with the shared focus holders, so
                            // a focus change on any chip reaches state that the owner and the
                            // other items read.
                            CategoryFocusChanged(
                                category = category,
                                categoryResultsFocused = categoryResultsFocused,
                                focusedCategoryId = focusedCategoryId,
                                categoryFocusTargetId = categoryFocusTargetId,
                            )
                        },
                    )
                    .onPreviewKeyEvent(
                        remember(scope, lastSearch, visibleChannels, visibleChannelFocusId, channelFocusTargetId, channelList) {
                            // Gets the coroutine scope, the channel list state and the channel
                            // focus target holder along with the visible channels and focus
                            // requesters, and is rebuilt whenever any of its keyed values changes.
                            CategoryPreviewKey(
                                scope = scope,
                                visibleChannels = visibleChannels,
                                lastSearch = lastSearch,
                                categorySearchFocus = categorySearchFocus,
                                channelSearchFocus = channelSearchFocus,
                                visibleChannelFocusId = visibleChannelFocusId,
                                channelFocusTargetId = channelFocusTargetId,
                                channelList = channelList,
                                channelFocus = channelFocus,
                            )
                        },
                    ),
            )
    }
}
