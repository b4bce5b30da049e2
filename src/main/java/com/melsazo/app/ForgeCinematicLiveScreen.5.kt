package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

// Category index of the live-TV screen: header, category filter field and the
// category list.
@Composable
private fun LiveIndex(
    screen: LiveCatalogScreen.Loaded,
    categories: List<LiveCategoryRow>,
    listState: LazyListState,
    query: String,
    onQueryChange: (String) -> Unit,
    categoryFocus: FocusRequester,
    categoryFocusId: LiveCategoryId?,
    filterFocus: FocusRequester,
    channelSearchFocus: FocusRequester,
    onFilterFocused: () -> Unit,
    onFilterDown: () -> Unit,
    onCategoryFocusChanged: (LiveCategoryRow, Boolean) -> Unit,
    onFirstCategoryUp: () -> Unit,
    onRight: () -> Unit,
    onSelect: (LiveCategoryId) -> Unit,
    onManage: (LiveCategoryId) -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        // Line height equals HeaderHeight, so the single ellipsized line fills the fixed-height
        // header box.
        Text(
            text = stringResource(R.string.nav_live_tv),
            modifier = Modifier.height(HeaderHeight),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ForgeCinematicType.Display.copy(
                fontSize = 30.sp,
                lineHeight = HeaderHeight.value.sp,
            ),
        )
        // The count is passed twice: once to pick the plural form and once as the format argument.
        // For example, 1 gives the singular string and 5 the plural.
        val channelCount = screen.summary.channelCount
        Text(
            text = pluralStringResource(R.plurals.live_channels_count, channelCount, channelCount) +
                "  \u00b7  " + screen.connectionName,
            modifier = Modifier.padding(top = 2.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ForgeCinematicType.Caption.copy(color = ForgeCinematicColors.Text2),
        )
        Spacer(Modifier.height(ForgeCinematicSpacing.S8))
        // Moving up out of the filter field is cancelled; it stays in the index.
        ForgeTvSearchField(
            query,
            onQueryChange,
            stringResource(R.string.live_filter_categories),
            "cinematic-live-categories",
            filterFocus,
            FocusRequester.Cancel,
            rightFocusRequester = channelSearchFocus,
            onFocused = onFilterFocused,
            onMoveDown = onFilterDown,
            modifier = Modifier.fillMaxWidth().height(ControlHeight),
            compact = true,
        ) {
            // The icon is decorative; the field's label string carries the meaning.
            Icon(ForgeIcons.Search, contentDescription = null)
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.S4))
        // An empty list, for example when the filter matches nothing, shows a message in place of
        // the list.
        if (categories.isEmpty()) {
            Text(
                text = stringResource(R.string.live_no_categories_match),
                modifier = Modifier.padding(start = CategoryTextStart, top = ForgeCinematicSpacing.S8),
                style = ForgeCinematicType.Caption,
            )
        } else {
            // Recomputed only when the category list changes, not on every recomposition. It is
            // derived from the ids alone.
            val providerHeaderIndex = remember(categories) {
                forgeLiveProviderHeaderIndex(categories.map { it.id })
            }
            LiveListScrollSpec {
                // The fade lambda is remembered per list state, so it is not recreated on each
                // recomposition. It reads canScrollBackward only when called, so the top fade
                // appears only once the list has scrolled away from its start.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .liveEdgeFade(
                            remember(listState) { { listState.canScrollBackward } },
                            ListFadeTop,
                            ListFadeBottom,
                        ),
                    state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Keys use the category id, so focus and scroll position follow the same
                    // category when the filter reorders or shrinks the list. Ids must be unique,
                    // because LazyColumn throws on duplicate keys.
                    itemsIndexed(categories, key = { _, c -> c.id.value }) { index, category ->
                        LiveCategoryEntry(
                            category = category,
                            index = index,
                            providerHeaderIndex = providerHeaderIndex,
                            screen = screen,
                            onSelect = onSelect,
                            onManage = onManage,
                            categoryFocusId = categoryFocusId,
                            categoryFocus = categoryFocus,
                            onCategoryFocusChanged = onCategoryFocusChanged,
                            onFirstCategoryUp = onFirstCategoryUp,
                            onRight = onRight,
                        )
                    }
                }
            }
        }
    }
}
