package com.melsazo.app

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.connection.ConnectionTestState

@Composable
fun ForgeConnectionsList(
    screen: ConnectionScreen.List,
    operationRunning: Boolean,
    restoreConnectionId: ConnectionId?,
    restoreAddFocus: Boolean,
    onFocusedConnection: (ConnectionId) -> Unit,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onSelect: (ConnectionRow) -> Unit,
    onEdit: (ConnectionRow) -> Unit,
    onDelete: (ConnectionRow) -> Unit,
    onTest: (ConnectionRow) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rail = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }
    val listBridge = rememberLazyListState()
    // Row requesters are rebuilt only when the list of profile ids changes, so a recomposition
    // with the same rows keeps the same requesters.
    val registrationOrder = remember(screen.profiles) { screen.profiles.map { it.id } }
    val rowFocusRequesters = remember(registrationOrder) { registrationOrder.associateWith { FocusRequester() } }
    val rowReloadFocusRequesters = remember(registrationOrder) { registrationOrder.associateWith { FocusRequester() } }
    val focusedId = resolveConnectionFocusId(
        restoreConnectionId,
        screen.selectedId,
        registrationOrder,
    )
    // indexOfFirst gives -1 when focusedId is null or not in the list; coercing to 0 scrolls to
    // the top instead of passing a negative index.
    val focusedIndex = screen.profiles.indexOfFirst { row -> focusedId != null && row.id == focusedId }.coerceAtLeast(0)
    // Falls back to the add button when there is no focus id or no requester for it, so the rail's
    // down move always has a target.
    val restoreTarget = when {
        focusedId == null -> addFocus
        else -> rowFocusRequesters[focusedId] ?: addFocus
    }

    var actionTarget by remember { mutableStateOf<ConnectionRow?>(null) }
    var actionInputState by remember { mutableStateOf(TvContextMenuInputState.Armed) }
    /** Keys the focus restore effect; changed when the context menu closes. */
    var actionTargetSerial by remember { mutableIntStateOf(0) }

    // Closes the context menu and hands focus back to the row it was opened for.
    fun closeContextMenu() {
        val closedRow = actionTarget
        actionTarget = null
        // The id is reported only if the row is still listed, so a row that has gone is never
        // handed back as the focus id.
        if (closedRow != null && closedRow.id in registrationOrder) {
            onFocusedConnection(closedRow.id)
        }
        // The bump restarts the restore effect even when focusedId is unchanged, so focus returns
        // to the row after the menu closes.
        actionTargetSerial++
    }

    androidx.compose.runtime.LaunchedEffect(registrationOrder, focusedId, restoreAddFocus, actionTargetSerial, actionTarget) {
        // While the menu is open, focus is left to the menu and not pulled back to the list.
        if (actionTarget != null) return@LaunchedEffect
        // A pending add-button restore takes priority over returning to a row.
        if (restoreAddFocus) {
            requestFocusAfterFrame(addFocus)
            return@LaunchedEffect
        }
        // Scrolling first brings the row into the lazy list so its requester is attached before
        // focus is requested.
        listBridge.scrollToItem(focusedIndex)
        requestFocusAfterFrame(restoreTarget)
    }

    ConnectionsScaffold(
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_list_hint),
        onBack = onBack,
        modifier = modifier,
        initialFocusRequester = rail,
        setupRailFocusProperties = {
            right = addFocus
            down = restoreTarget
        },
        actions = {
            ConnectionActionsPanel(
                addFocusRequester = addFocus,
                restoreFocusRequester = restoreTarget,
                onAdd = onAdd,
                rail = rail,
            )
        },
        content = {
            ListOfProfiles(
                lazyListState = listBridge,
                viewModel = screen,
                operationRunning = operationRunning,
                onFocusedConnection = onFocusedConnection,
                onSelect = onSelect,
                rowFocusRequesters = rowFocusRequesters,
                rowReloadFocusRequesters = rowReloadFocusRequesters,
                restoreFocusRequester = addFocus,
                onActionRequested = { action ->
                    actionTarget = action
                    actionInputState = TvContextMenuInputState.Armed
                },
            )
        },
    )
    actionTarget?.let { target ->
        val titleA = stringResource(R.string.conn_actions_title).uppercase()
        // Re-evaluated each recomposition so Test→Testing can drop the Test row in place.
        val busy = screen.tests[target.id] is ConnectionTestState.Testing
        val lblTest = stringResource(R.string.conn_action_test)
        val lblEdit = stringResource(R.string.conn_action_edit)
        val lblDelete = stringResource(R.string.conn_action_delete)
        // The order is Test, Edit, Delete, and Test is left out while that connection is testing.
        val actions = buildList {
            if (!busy) {
                add(
                    ForgeTvContextMenuAction(
                        label = lblTest,
                        onSelect = {
                            onTest(target)
                            closeContextMenu()
                        },
                    ),
                )
            }
            add(
                ForgeTvContextMenuAction(
                    label = lblEdit,
                    onSelect = {
                        onEdit(target)
                        closeContextMenu()
                    },
                ),
            )
            add(
                ForgeTvContextMenuAction(
                    label = lblDelete,
                    onSelect = {
                        onDelete(target)
                        closeContextMenu()
                    },
                ),
            )
        }
        ForgeTvContextMenu(
            titleA = titleA,
            titleB = target.displayName,
            idFocusKey = target.id,
            inputState = actionInputState,
            onDismiss = ::closeContextMenu,
            actions = actions,
        )
    }
}
