/*
 * Renders one entry of a lazy connections list. It takes the row at the given index, derives the
 * row's test result and selected flag from the screen state, and passes remembered callbacks and
 * that row's focus requesters to ForgeConnectionCard. Showing or hiding the card's actions writes
 * to the two shared MutableState holders, which the owner of those holders can read.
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

/** Item content of the connections list: one card per connection row. */
private class ConnectionsItemContent<I : Any>(
    private val items: List<ConnectionRow>,
    private val screen: ConnectionScreen.List,
    private val operationRunning: Boolean,
    private val onFocusedConnection: (ConnectionRow) -> Unit,
    private val onSelect: (ConnectionRow) -> Unit,
    private val rowFocus: Map<ConnectionId, FocusRequester>,
    private val rowActionsFocus: Map<ConnectionId, FocusRequester>,
    private val addFocus: FocusRequester,
    private val contextInputState: MutableState<I?>,
    private val contextRow: MutableState<ConnectionRow?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items[index] throws IndexOutOfBoundsException when index is outside items.
        val row = items[index]
        val test = screen.tests[row.id]
        val selected = screen.selectedId == row.id
        val loading = operationRunning
        // Keyed on the callback and the row, so the lambda is rebuilt only when one of them
        // changes and the card gets the same reference across recompositions.
        val focusConnection = remember(onFocusedConnection, row) {
            { onFocusedConnection(row) }
        }
        val selectConnection = remember(onSelect, row) {
            { onSelect(row) }
        }
        // Reports the row as focused, then stores the input and the row together, so the context
        // state records both what opened the actions and for which row.
        val showActions = remember(onFocusedConnection, row) {
            { input: I ->
                onFocusedConnection(row)
                contextInputState.value = input
                contextRow.value = row
            }
        }
        // Clears both holders but still reports the row as focused.
        val hideActions = remember(onFocusedConnection, row) {
            {
                onFocusedConnection(row)
                contextInputState.value = null
                contextRow.value = null
            }
        }

        // checkNotNull throws IllegalStateException when a map has no requester for this row id,
        // so every row needs an entry in both maps.
        val focusRequester = checkNotNull(rowFocus[row.id])
        val actionsFocus = checkNotNull(rowActionsFocus[row.id])
        ForgeConnectionCard(
            row = row,
            selected = selected,
            test = test,
            loading = loading,
            onCardFocused = focusConnection,
            onActivate = selectConnection,
            onActionsShown = showActions,
            onActionsHidden = hideActions,
            focusRequester = focusRequester,
            actionsFocus = actionsFocus,
            addFocus = addFocus,
            first = index == 0,
            last = index == screen.profiles.lastIndex,
        )
    }
}
