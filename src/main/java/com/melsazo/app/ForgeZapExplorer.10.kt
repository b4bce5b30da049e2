package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryKind
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import kotlinx.coroutines.launch

@Composable private fun ZapCategoryPicker(
    categories: List<LiveCategoryRow>,
    current: String,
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
        // With duplicate ids the last row wins, and filtered entries with no matching row are
        // dropped.
        val categoriesById = categories.associateBy { it.id }
        filterGuideCategories(
            entries,
            originalNames,
            query,
        ) { it.displayName }
            .mapNotNull { category -> categoriesById[category.id] }
    }
    // When the current category is filtered out, indexOfFirst gives -1 and this falls back to the
    // first row, so the down-press and the focus requester target row 0.
    val currentIndex = displayedCategories.indexOfFirst { it.id.value == current }.coerceAtLeast(0)
    // Starts the list two rows above the current one so it shows with context, e.g. currentIndex 5
    // gives first visible 3. The initial index is used only on first composition.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (currentIndex - 2).coerceAtLeast(0),
    )
    // With nothing to show, focus goes back to the search field after the next frame.
    LaunchedEffect(displayedCategories.isEmpty()) {
        if (displayedCategories.isEmpty()) {
            // Waits for the recomposition that removed the rows, so focus is requested after the
            // focused row is gone.
            withFrameNanos {}
            searchFocusRequester.requestFocus()
        }
    }
    Column {
        ForgeTvSearchField(
            query = query,
            onQueryChange = { query = it },
            label = stringResource(R.string.category_manager_search),
            testTag = "zap-category-search",
            focusRequester = searchFocusRequester,
            topFocusRequester = upTarget,
            onEnterPress = {},
            onDownPress = {
                // Moves from the search field to the current category in the list.
                if (displayedCategories.isNotEmpty()) {
                    // Scrolls first so the current row is composed and carries focusRequester,
                    // then waits a frame for layout before requesting focus.
                    coroutineScope.launch {
                        listState.scrollToItem(currentIndex)
                        withFrameNanos {}
                        focusRequester.requestFocus()
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            searchAttached = true,
        )
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // Keying by id keeps each row's remembered focus state with its category while the
            // filter reorders or removes rows.
            itemsIndexed(displayedCategories, key = { _, category -> category.id.value }) { index, category ->
                val isSelected = category.id.value == current
                var focused by remember { mutableStateOf(false) }
                // Only the current row holds the external focus requester. Up from the first row
                // returns to the search field.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .then(if (index == currentIndex) Modifier.focusRequester(focusRequester) else Modifier)
                        .then(if (index == 0) Modifier.focusProperties { up = searchFocusRequester } else Modifier)
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent {
                            // Only KeyDown picks, so one press picks once. Other keys return false
                            // and fall through to focus navigation.
                            if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.DirectionCenter)) {
                                onPick(category); true
                            } else false
                        }
                        .focusable()
                        .background(if (focused) c.passive else Color.Transparent)
                        .padding(start = 16.dp, end = 14.dp, top = 11.dp, bottom = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The selected color wins over the focused color.
                    Text(category.name, modifier = Modifier.weight(1f), color = if (isSelected) c.gold else if (focused) c.copy else c.text,
                        fontSize = 12.sp, fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(category.channelCount.toString(), color = c.soft, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
