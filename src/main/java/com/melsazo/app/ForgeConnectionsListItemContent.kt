/*
 * Renders one connection row of a lazy list as a ForgeConnectionCard, taking the row from items by
 * index and its test state and selection from the list screen. Focus and click forward the row or
 * its id to the caller. Long press and the menu button also write the two shared MutableStates, so
 * a context menu elsewhere can open for that row.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

/**
 * Built once per list so each item call needs only its index; every row writes the same two
 * MutableStates, so the latest long press or menu press sets the menu target.
 */
internal class ForgeConnectionsListItemContent(
    private val items: List<ConnectionRow>,
    private val screen: ConnectionScreen.List,
    private val operationRunning: Boolean,
    private val onFocusedConnection: (ConnectionId) -> Unit,
    private val onSelect: (ConnectionRow) -> Unit,
    private val rowFocus: Map<ConnectionId, FocusRequester>,
    private val rowActionsFocus: Map<ConnectionId, FocusRequester>,
    private val addFocus: FocusRequester,
    private val contextInputState: MutableState<TvContextMenuInputState>,
    private val contextRow: MutableState<ConnectionRow?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws here.
        val row = items[index]
        val state = screen.tests[row.id]
        val selected = screen.selectedId == row.id
        // Every card is disabled while an operation runs.
        val enabled = !operationRunning
        // Keyed on the callback and the row, so the lambda is rebuilt only when either changes and
        // the card sees stable parameters across recompositions.
        val onFocused = remember(onFocusedConnection, row) { { onFocusedConnection(row.id) } }
        val onClicked = remember(onSelect, row) { { onSelect(row) } }
        // The focus callback runs first, then the state passed in by the card and the row are
        // stored as the menu target.
        val onLongPressed = remember(onFocusedConnection, row) {
            { inputState: TvContextMenuInputState ->
                onFocusedConnection(row.id)
                contextInputState.value = inputState
                contextRow.value = row
            }
        }
        val onMenuPressed = remember(onFocusedConnection, row) {
            {
                onFocusedConnection(row.id)
                // The menu button always stores Armed, while a long press stores whatever state
                // the card passes.
                contextInputState.value = TvContextMenuInputState.Armed
                contextRow.value = row
            }
        }

        // checkNotNull throws if either focus map lacks this row's id; last is measured against
        // screen.profiles rather than items, so with 3 profiles index 2 is last.
        ForgeConnectionCard(
            row = row,
            active = selected,
            testState = state,
            enabled = enabled,
            onFocused = onFocused,
            onClick = onClicked,
            onLongClick = onLongPressed,
            onActionsClick = onMenuPressed,
            mainFocusRequester = checkNotNull(rowFocus[row.id]),
            actionsFocusRequester = checkNotNull(rowActionsFocus[row.id]),
            topFocusRequester = addFocus,
            first = index == 0,
            last = index == screen.profiles.lastIndex,
        )
    }
}
