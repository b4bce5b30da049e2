/*
 * Builds parts of a Compose TV connections screen: an add button wired into directional focus, a
 * lazy list of profile rows, and handlers for row actions. Context-menu state lives in
 * MutableState and MutableIntState holders that the caller owns and passes to both the list and
 * the handlers. Each of the three row handlers calls closeContextMenu and then calls the caller's
 * action callback. This means any dismissal is reported before the action runs.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.R
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

/**
 * Reads the row that the context menu is currently tied to, or null when there is none.
 */
private fun contextRowOf(state: MutableState<ConnectionRow?>): ConnectionRow? = state.value

private fun contextMenuInputOf(state: MutableState<TvContextMenuInputState?>): TvContextMenuInputState? = state.value

/**
 * Reads the dismiss counter as a plain Int so the caller can add one to it.
 */
private fun menuDismissCount(state: MutableIntState): Int = state.intValue

// Clears the context menu row; if that row is still listed, reports it and bumps the dismiss counter.
private fun closeContextMenu(
    connections: List<ConnectionId>,
    onConnectionDismissed: (ConnectionId) -> Unit,
    contextMenuRow: MutableState<ConnectionRow?>,
    menuDismissNudge: MutableIntState,
) {
    // The row is read before the state is reset, because it is needed afterwards for the
    // membership check.
    val row = contextRowOf(contextMenuRow)
    setContextRow(contextMenuRow, null)
    // A dismissal is reported only for a row that is still listed. For example, with connections
    // [A, B], row A calls onConnectionDismissed(A) and moves the counter from 0 to 1. Row C, or a
    // null row, does neither.
    if (row != null && connections.contains(row.id)) {
        onConnectionDismissed(row.id)
        setMenuDismissCount(menuDismissNudge, menuDismissCount(menuDismissNudge) + 1)
    }
}

@Composable
private fun addButton(
    backStealRequester: FocusRequester,
    firstRowDownRequester: FocusRequester,
    onAddConnection: () -> Unit,
    sidebarRequester: FocusRequester,
) {
    // The button takes backStealRequester so other code can move focus to it. D-pad left goes to
    // the sidebar and down goes to the first row's requester. isSelected is always true here.
    ForgeTvButton(
        label = stringResource(R.string.conn_add),
        onClick = onAddConnection,
        modifier = Modifier
            .focusRequester(backStealRequester)
            .focusProperties {
                left = sidebarRequester
                down = firstRowDownRequester
            },
        isSelected = true,
    )
}

@Composable
private fun connectionList(
    listState: androidx.compose.foundation.lazy.LazyListState,
    content: ConnectionScreen.List,
    popupMode: Boolean,
    onConnectionAction: (ConnectionRow) -> Unit,
    onConnectionDismissed: (ConnectionId) -> Unit,
    composedConnectionMeta: Map<ConnectionId, TvConnectionRowMeta>?,
    meta: Map<ConnectionId, TvConnectionRowMeta>,
    firstConnectionFocusRequester: FocusRequester,
    contextMenuRow: MutableState<ConnectionRow?>,
    contextMenuInput: MutableState<TvContextMenuInputState?>,
) {
    // The caller owns listState, so the scroll position is kept across recompositions of this
    // list.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Rows are keyed by row.id.raw so each row keeps its state when the list changes.
        // LazyColumn throws on duplicate keys, so raw ids must be unique within profiles.
        itemsIndexed(
            content.profiles,
            key = { _, row -> row.id.raw },
        ) { rowIndex, row ->
            rowItemContent(rowIndex, row, content, popupMode, onConnectionAction, onConnectionDismissed, composedConnectionMeta, meta, firstConnectionFocusRequester, contextMenuRow, contextMenuInput)
        }
    }
}

private fun onRowPrimaryAction(
    onConnectionAction: (ConnectionRow) -> Unit,
    row: ConnectionRow,
    connections: List<ConnectionId>,
    onConnectionDismissed: (ConnectionId) -> Unit,
    contextMenuRow: MutableState<ConnectionRow?>,
    menuDismissNudge: MutableIntState,
) {
    // Close any open menu first
    closeContextMenu(connections, onConnectionDismissed, contextMenuRow, menuDismissNudge)
    // The action runs after the menu is closed, so it sees the reset menu state.
    onConnectionAction(row)
}

private fun onRowSecondaryAction(
    onConnectionAction: (ConnectionRow) -> Unit,
    row: ConnectionRow,
    connections: List<ConnectionId>,
    onConnectionDismissed: (ConnectionId) -> Unit,
    contextMenuRow: MutableState<ConnectionRow?>,
    menuDismissNudge: MutableIntState,
) {
    // Close any open menu first
    closeContextMenu(connections, onConnectionDismissed, contextMenuRow, menuDismissNudge)
    // Same order as the primary handler: the dismissal is reported first, then the row is
    // forwarded.
    onConnectionAction(row)
}

private fun onRowTertiaryAction(
    onConnectionAction: (ConnectionRow) -> Unit,
    row: ConnectionRow,
    connections: List<ConnectionId>,
    onConnectionDismissed: (ConnectionId) -> Unit,
    contextMenuRow: MutableState<ConnectionRow?>,
    menuDismissNudge: MutableIntState,
) {
    // Close any open menu first
    closeContextMenu(connections, onConnectionDismissed, contextMenuRow, menuDismissNudge)
    // The body matches the other two handlers, so all three paths close the menu the same way.
    onConnectionAction(row)
}
