/*
 * Renders one row of the live category list as a lazy-list item, with the group header placed
 * above the row at headerIndex. The row becomes a category entry with selection, click and an
 * optional manage action. Only the row whose id matches categoryFocusId carries the shared focus
 * requester, and every row reports its focus changes back together with its row. A preview key
 * handler moves focus out on UP from the first row and on RIGHT from any row, and it holds focus
 * at the last category on DOWN.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCategoryRow

/**
 * Lazy list item for one live category: an optional group header, then the
 * category entry with its focus tracking and D-pad handling.
 */
internal class LiveCategoryItem(
    private val items: List<LiveCategoryRow>,
    private val headerIndex: Int,
    private val screen: LiveCatalogScreen.Loaded,
    private val onSelect: (LiveCategoryId) -> Unit,
    private val onManage: ((LiveCategoryId) -> Unit)?,
    private val categoryFocusId: String?,
    private val categoryFocus: FocusRequester,
    private val onCategoryFocusChanged: (LiveCategoryRow, Boolean) -> Unit,
    private val onFirstCategoryUp: () -> Unit,
    private val onRight: () -> Unit,
    private val categories: List<LiveCategoryRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Column {
            if (index == headerIndex) LiveCategoryGroupHeader()
            val selected = row.id == screen.selectedCategoryId
            // This lambda is remembered per onSelect and row, so the entry gets the same lambda
            // across recompositions instead of a new one each time.
            val click = remember(onSelect, row) { { onSelect(row.id) } }
            // Virtual categories cannot be managed.
            val manageAction = if (onManage != null && forgeLiveVirtualOf(row.id) == null) onManage else null
            // This is null when managing is not allowed, so the entry shows no manage action.
            // Otherwise it is a remembered lambda bound to this row's id.
            val manage = manageAction?.let { action ->
                remember(action, row) { { action(row.id) } }
            }
            // A null categoryFocusId attaches the requester to no row.
            val focusMod = if (categoryFocusId != null && row.id == LiveCategoryId(categoryFocusId)) {
                Modifier.focusRequester(categoryFocus)
            } else Modifier
            val canRestoreCategoryFocus =
                remember(onCategoryFocusChanged, row) { { state: FocusState ->
                    onCategoryFocusChanged(row, state.isFocused)
                } }
            val rowFocusMod = focusMod.onFocusChanged(canRestoreCategoryFocus)
            // A true result consumes the key. Actions fire only when isInitial holds, but the
            // other events for the same keys are still consumed. For example, UP on index 0 calls
            // onFirstCategoryUp, while UP on index 3 returns false and normal focus search runs.
            val firstUpCategoryKeys = remember(onFirstCategoryUp, index, onRight, categories) {
                { event: androidx.compose.ui.input.key.KeyEvent ->
                    val key = event
                    when {
                        key.isDpad(KeyEvent.KEYCODE_DPAD_UP) && index == 0 -> {
                            if (key.isInitial()) onFirstCategoryUp()
                            true
                        }
                        key.isDpad(KeyEvent.KEYCODE_DPAD_RIGHT) -> {
                            if (key.isInitial()) onRight()
                            true
                        }
                        // DOWN is consumed with no action when index equals categories' last
                        // index, so focus cannot move past the end.
                        key.isDpad(KeyEvent.KEYCODE_DPAD_DOWN) &&
                            index == categories.lastIndex -> true
                        else -> false
                    }
                }
            }
            LiveCategoryEntry(
                category = row,
                selected = selected,
                onClick = click,
                onManage = manage,
                modifier = rowFocusMod.onPreviewKeyEvent(firstUpCategoryKeys),
            )
        }
    }
}
