/*
 * Renders one lock-list entry by index, either a section header with its count or a lock row. For
 * a row, it keeps a focus requester registered in the shared rowFocus map while the row is
 * composed, writes the row id to focusedId on focus, and routes toggles: protected rows post a
 * notice to feedback, other rows flip their staged value in staging for the current catalog.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * One entry of the lock list: either a section heading or a lock row. While
 * a row is composed, its focus requester is registered in [rowFocus] under
 * the row id.
 */
@Composable
internal fun LazyItemScope.LockListItemContent(
    items: List<LockListItem>,
    index: Int,
    strings: LockStrings,
    rowFocus: HashMap<String, FocusRequester>,
    focusedId: MutableState<String?>,
    catalog: MutableState<CategoryCatalog>,
    feedback: MutableState<String?>,
    feedbackGeneration: MutableIntState,
    staging: MutableState<ForgeLockStaging>,
) {
    when (val item = items[index]) {
        is LockListItem.Header -> LockSectionHeader(strings.section(item.section), item.count)
        is LockListItem.Item -> {
            val row = item.row
            // Keyed on the row id, so the requester survives recomposition and is replaced when
            // this slot shows a different row.
            val requester = remember(row.id) { FocusRequester() }
            DisposableEffect(row.id) {
                rowFocus[row.id] = requester
                // The two-argument remove drops the entry only if it still maps to this requester,
                // so a newer registration under the same id stays.
                onDispose { rowFocus.remove(row.id, requester) }
            }
            LockRow(
                row = row,
                name = displayName(row, catalog.value, strings),
                strings = strings,
                onFocused = remember(focusedId, row) { { focusedId.value = row.id } },
                onToggle = remember(strings, row) {
                    {
                        if (row.isProtected) {
                            feedback.value = strings.protectedNotice
                            // The generation changes even when the notice text is the same as
                            // before.
                            feedbackGeneration.intValue += 1
                        } else {
                            // Stages the opposite of the row's current staged value under the
                            // catalog selected at tap time.
                            staging.value = staging.value.toggle(catalog.value, row.id, !row.staged)
                        }
                    }
                },
                modifier = Modifier.focusRequester(requester),
            )
        }
    }
}
