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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

// This file shows part of the ForgeCinematicCatalogScreenKt file: the catalog index screen, which lays out
// the title, the result count, the category filter field and the scrolling category list.
// Members used here that are declared elsewhere in the file:
//   private val CatalogControlHeight: Dp
//   private val CatalogEdgeFadeBottom: Dp
//   private val CategoryTextStart: Dp
//   private fun Modifier.catalogEdgeFade(canScrollBack: () -> Boolean, top: Dp, bottom: Dp): Modifier
//   @Composable private fun CatalogScrollSpec(content: @Composable () -> Unit)
//   @Composable private fun catalogSortLabel(mode: CatalogSortMode): String

@Composable
private fun CatalogIndex(
    state: ForgeCatalogState,
    categories: List<ForgeCatalogCategory>,
    listState: LazyListState,
    categoryFocus: FocusRequester,
    categoryFocusId: String,
    filterFocus: FocusRequester,
    searchFocus: FocusRequester,
    onFilterChange: (String) -> Unit,
    onFilterFocused: () -> Unit,
    onFilterDown: () -> Unit,
    onCategoryFocused: (String) -> Unit,
    onFirstCategoryUp: () -> Unit,
    onRight: () -> Unit,
    onSelect: (String) -> Unit,
    onManage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any kind other than Movies gets the series title.
        val catalogTitle =
            if (state.kind == ForgeCatalogKind.Movies) R.string.nav_movies else R.string.nav_series
        // The line height uses the numeric value of CatalogControlHeight in sp. Sp scales with the
        // font setting and dp does not, so the two heights match only at a font scale of 1.
        Text(
            stringResource(catalogTitle),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ForgeCinematicType.display.copy(
                fontSize = 31.sp,
                lineHeight = CatalogControlHeight.value.sp,
            ),
        )
        // While items are still loading, the summary shows only the sort label. The count is
        // prefixed only after loading finishes, giving the count text, then "  ·  ", then the
        // label.
        var resultsSummary = catalogSortLabel(state.sortMode)
        if (!state.loadingItems) {
            resultsSummary =
                pluralStringResource(
                    R.plurals.catalog_titles_count,
                    state.items.size,
                    state.items.size,
                ) + "  ·  " + resultsSummary
        }
        Text(
            resultsSummary,
            modifier = Modifier.padding(top = 5.dp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
        )
        if (state.resultsLimited) {
            Text(
                stringResource(R.string.catalog_results_limited),
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.gold),
            )
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.s12))
        // Both the previous and next focus targets point at searchFocus. Moving down is handled by
        // onFilterDown instead.
        ForgeTvSearchField(
            query = state.categorySearchQuery,
            onQueryChange = onFilterChange,
            label = stringResource(R.string.catalog_filter_categories),
            testTag = "cinematic-" + state.kind.name + "-categories",
            focusRequester = filterFocus,
            previousFocusRequester = searchFocus,
            nextFocusRequester = searchFocus,
            onFocused = onFilterFocused,
            onDownPressed = onFilterDown,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(CatalogControlHeight),
            showKeyboardHints = true,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Icons.Default.Search, contentDescription = null)
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.s6))
        // An empty list, for example when nothing matches the filter, shows a message instead of
        // the list.
        if (categories.isNotEmpty()) {
            // indexOfFirst gives -1 when every category is virtual, so hasAboveRail is true only
            // when at least one virtual entry comes before the first real one. For example, two
            // virtual entries followed by real ones give firstRealIndex 2 and hasAboveRail true.
            val firstRealIndex = categories.indexOfFirst { it.virtual == null }
            val hasAboveRail = firstRealIndex > 0
            CatalogScrollSpec {
                // The canScrollBack lambda is remembered per listState. The modifier gets a stable
                // lambda that reads scroll position only when it is called.
                LazyColumn(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .catalogEdgeFade(
                                canScrollBack = remember(listState) { { listState.canScrollBackward } },
                                top = 24.dp,
                                bottom = CatalogEdgeFadeBottom,
                            ),
                    state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Category ids must be unique, because LazyColumn rejects duplicate keys.
                    // Keying by id keeps each row's state attached to its category when the filter
                    // reorders or removes rows.
                    itemsIndexed(categories, key = { _, cat -> cat.id }) { index, cat ->
                        CatalogIndexItem(
                            categories = categories,
                            categoryFocusId = categoryFocusId,
                            hasAboveRail = hasAboveRail,
                            firstRealIndex = firstRealIndex,
                            state = state,
                            onSelect = onSelect,
                            onManage = onManage,
                            categoryFocus = categoryFocus,
                            onCategoryFocused = onCategoryFocused,
                            onFirstCategoryUp = onFirstCategoryUp,
                            onRight = onRight,
                            index = index,
                            category = cat,
                        )
                    }
                }
            }
        } else {
            Text(
                stringResource(R.string.catalog_no_categories_match),
                modifier = Modifier.padding(start = CategoryTextStart, top = ForgeCinematicSpacing.s8),
                style = ForgeCinematicType.caption,
            )
        }
    }
}
