/*
 * Draws a category picker with a search row and, below it, a loading message, an empty message or
 * a scrolling list of categories. The caller owns every MutableState, MutableIntState and
 * FocusRequester passed in. This code reads them and passes them to helpers for search edits,
 * clearing, focus moves and key handling. Focus moves between the search field, the clear pill and
 * the list through the shared requesters. A row click stores the row's position in
 * pendingCategoryIndex before it submits the category id to the session.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryAvailability
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideFocusRegistry

// Content of the guide category selector: the search field with its clear pill, then the
// category list or its loading and empty messages.
@Composable
private fun GuideCategorySelectorContent(
    allCategories: List<GuideCategoryEntry>,
    availability: GuideCategoryAvailability,
    visibleCategories: List<GuideCategoryEntry>,
    session: GuideCategoryFocusSession,
    searchQuery: MutableState<String>,
    selectedCategoryId: String?,
    categoryIndex: Int,
    listState: LazyListState,
    focusRegistry: GuideFocusRegistry,
    tvFirstFocusKey: String,
    miniplayerFocusKey: String,
    activeSlotFocusKey: String,
    onGuideTvAction: (GuideTvKeyAction) -> Unit,
    searchOpen: MutableState<Boolean>,
    searchFocus: MutableState<Boolean>,
    focusedCategory: MutableState<String?>,
    searchRequester: FocusRequester,
    clearSearchRequester: FocusRequester,
    validCategoryIds: List<LiveCategoryId>,
    listRequester: FocusRequester,
    focusIndex: MutableIntState,
    pendingCategoryIndex: MutableIntState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The search row is built only when at least one category exists, so an empty catalog
        // shows just the message below with no field to type into.
        if (allCategories.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val query = categorySearchQuery(searchQuery)
                // The remember keys are the state holders themselves, not their values, so typing
                // (which changes searchQuery.value, not searchQuery) reuses the same callback
                // instead of rebuilding it on each keystroke.
                val onSearchChanged = remember(session, searchQuery, searchOpen, searchFocus) {
                    { value: String -> onCategorySearchChange(session, searchQuery, searchOpen, searchFocus, value) }
                }
                // Worked case: if selectedCategoryId is "sports" but validCategoryIds no longer
                // holds it, the first valid id is used instead. If validCategoryIds is empty,
                // fallbackId ends up null.
                val onSelectResults = remember(selectedCategoryId, validCategoryIds, session, categoryIndex) {
                    {
                        // Prefer the selected category when it is still listed, else the first one.
                        val fallbackId = selectedCategoryId
                            ?.let { id -> LiveCategoryId(id).takeIf { it in validCategoryIds }?.value }
                            ?: validCategoryIds.firstOrNull()?.value
                        // With no id to target, the null branch moves focus to the list's
                        // requester as a whole.
                        if (fallbackId == null) {
                            listRequester.requestFocus()
                        } else {
                            requestCategoryFocus(session, categoryIndex, focusIndex, fallbackId)
                        }
                    }
                }
                // Moving up from the field is cancelled, and moving right targets the clear pill
                // only while the query is non-empty, which is the only time that pill is composed.
                // The Done key does nothing, while Submit runs onSelectResults.
                ForgeTvSearchField(
                    value = query,
                    onValueChange = onSearchChanged,
                    placeholder = stringResource(R.string.category_manager_search),
                    focusTag = "guide-category-$categoryIndex",
                    focusRequester = searchRequester,
                    upFocusRequester = FocusRequester.Cancel,
                    rightFocusRequester = if (query.isNotEmpty()) clearSearchRequester else FocusRequester.Default,
                    onDonePress = remember { { } },
                    onSubmitPress = onSelectResults,
                    modifier = Modifier.weight(1f),
                    requestInitialFocus = true,
                )
                // The clear pill exists only while there is query text, which matches the
                // rightFocusRequester choice on the field above.
                if (query.isNotEmpty()) {
                    val onClearSearch = remember(searchQuery, session, searchFocus) {
                        { onClearCategorySearch(searchRequester, session, searchQuery, searchFocus) }
                    }
                    ForgeGuidePill(
                        text = stringResource(R.string.guide_clear_category_search),
                        onClick = onClearSearch,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .focusRequester(clearSearchRequester)
                            .focusProperties {
                                // From the pill, left returns to the search field and down enters
                                // the category list, so the pill never becomes a focus dead end.
                                left = searchRequester
                                down = listRequester
                            },
                        compact = true,
                    )
                }
            }
        }

        // The loading state is checked first, so an empty visibleCategories during loading shows
        // the loading text, not a "no categories" message.
        if (availability == GuideCategoryAvailability.LoadingCategories) {
            Text(
                stringResource(R.string.guide_loading_categories),
                style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text3),
            )
        } else if (visibleCategories.isEmpty()) {
            // A blank query means there are truly no categories, while a non-blank query means the
            // filter matched nothing, so each case shows a different message.
            Text(
                text = stringResource(
                    if (categorySearchQuery(searchQuery).isBlank()) R.string.guide_no_categories
                    else R.string.category_manager_empty_search,
                ),
                style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text3),
            )
        } else {
            // The list is capped at 310dp tall and scrolls past that. onPreviewKeyEvent sees key
            // events before the focused row does, so the remembered handler can act on them first.
            // The handler is rebuilt only when one of its five keys changes.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 310.dp)
                    .onPreviewKeyEvent(
                        remember(
                            session,
                            focusedCategory,
                            selectedCategoryId,
                            visibleCategories,
                            categoryIndex,
                        ) {
                            categoryKeyHandler(
                                session = session,
                                selectedCategoryId = selectedCategoryId,
                                visibleCategories = visibleCategories,
                                searchRequester = searchRequester,
                                listRequester = listRequester,
                                focusedCategory = focusedCategory,
                                categoryIndex = categoryIndex,
                                focusIndex = focusIndex,
                            )
                        },
                    ),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by category id, so a row keeps its identity while the filter
                // changes. The ids must therefore be unique within visibleCategories, as lazy list
                // keys require.
                items(visibleCategories, key = { category -> category.id }) { category ->
                    val isSelected = category.id.value == selectedCategoryId
                    // Each focused row writes its id into focusedCategory, which the key handler
                    // above receives. On click, indexOf gives the row's position in the filtered
                    // list, not the full list, and that value is stored before submitCategoryId
                    // runs.
                    ForgeGuideCategoryRow(
                        modifier = Modifier
                            .focusRegistry(
                                focusRegistry,
                                tvFirstFocusKey,
                                miniplayerFocusKey,
                                activeSlotFocusKey,
                                isSelected,
                                onGuideTvAction,
                            )
                            .onFocusChanged { if (it.isFocused) focusedCategory.value = category.id.value },
                        name = category.displayLabel.value,
                        isSelected = isSelected,
                        onClick = {
                            pendingCategoryIndex.intValue = visibleCategories.indexOf(category)
                            session.submitCategoryId(category.id)
                        },
                    )
                }
            }
        }
    }
}
