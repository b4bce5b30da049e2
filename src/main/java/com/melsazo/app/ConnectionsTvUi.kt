/*
 * Builds the TV Compose screens for managing connections: loading, empty, list, type picker, form,
 * delete confirmation and failure states, each inside ConnectionsScaffold, which draws the header
 * and its back button. On the list screen, a focus requester is kept for each connection id, and
 * one row is chosen to receive focus again each time the list, the preference or the context menu
 * changes. A row's context menu is opened by writing that row into a shared state holder. Closing
 * the menu reports the row through onFocusedConnection and bumps a serial that reruns the focus
 * restore. The form keeps edits in local state seeded from the initial form and chains D-pad up
 * and down through the visible fields in connectionFormFieldOrder, ending at the test and save
 * buttons. Focus requests wait one frame through requestFocusAfterFrame, and the helpers at the
 * top hold no Compose state.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionField
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.connection.ConnectionTestState
import java.util.Locale

/**
 * These three values feed connectionFormNormalContentHeightDp and match the form's drawn layout:
 * the 54.dp type summary row, the 7.dp column spacing and the 36.dp minimum height of the action
 * row. If one side is changed without the other, the computed height drifts away from the real
 * form.
 */
private const val CONNECTION_FORM_TYPE_SUMMARY_HEIGHT_DP = 54
private const val CONNECTION_FORM_VERTICAL_SPACING_DP = 7
private const val CONNECTION_FORM_ACTION_HEIGHT_DP = 36

/**
 * The when is exhaustive over ConnectionType, so adding a type forces a label here. The form
 * header shows the label as is, and the list badges show it uppercased with Locale.ROOT.
 */
internal fun connectionTypeLabel(type: ConnectionType): String =
    when (type) {
        ConnectionType.Xtream -> "Xtream"
        ConnectionType.M3u -> "M3U"
    }

/**
 * This order drives two things: the up/down focus chain in the form and the field count used by
 * the height estimate. EpgUrl is last for both types, so it is always the field whose down key
 * goes to the test button. Xtream yields five targets and M3u three.
 */
internal fun connectionFormFieldOrder(
    type: ConnectionType,
): List<ConnectionFormFieldTarget> =
    when (type) {
        ConnectionType.Xtream ->
            listOf(
                ConnectionFormFieldTarget.DisplayName,
                ConnectionFormFieldTarget.ServerUrl,
                ConnectionFormFieldTarget.Username,
                ConnectionFormFieldTarget.Password,
                ConnectionFormFieldTarget.EpgUrl,
            )
        ConnectionType.M3u ->
            listOf(
                ConnectionFormFieldTarget.DisplayName,
                ConnectionFormFieldTarget.PlaylistUrl,
                ConnectionFormFieldTarget.EpgUrl,
            )
    }

/**
 * The height is the summary row, plus one spacing per gap, plus 48 dp per field, plus the action
 * row. For Xtream that is 54 + 7*6 + 5*48 + 36 = 372 dp, and for M3u it is 54 + 7*4 + 3*48 + 36 =
 * 262 dp.
 */
internal fun connectionFormNormalContentHeightDp(type: ConnectionType): Int {
    val fieldCount = connectionFormFieldOrder(type).size
    val fieldsHeight = fieldCount * 48
    // The column holds the summary row, fieldCount fields and the action row, which is fieldCount
    // + 2 children, so spacedBy places fieldCount + 1 gaps between them.
    val contentSpacingsCount = fieldCount + 1
    return CONNECTION_FORM_TYPE_SUMMARY_HEIGHT_DP +
        CONNECTION_FORM_VERTICAL_SPACING_DP * contentSpacingsCount +
        fieldsHeight +
        CONNECTION_FORM_ACTION_HEIGHT_DP
}

// Prefers the row after the removed one, then the one before it.
internal fun connectionFallbackAfterRemoval(
    rows: List<ConnectionRow>,
    removedId: ConnectionId,
): ConnectionId? {
    val removedIndex = rows.indexOfFirst { it.id == removedId }
    // An id that is not in rows falls back to the first row, and an empty list gives null.
    if (removedIndex < 0) {
        return rows.firstOrNull()?.id
    }
    // With rows [a, b, c]: removing b gives c, removing c gives b (there is nothing after it), and
    // removing a when it is the only row gives null.
    return rows.getOrNull(removedIndex + 1)?.id
        ?: rows.getOrNull(removedIndex - 1)?.id
}

/**
 * Candidates are tried in the order preferred, then selected, then the first available id, and
 * each id must be present in availableIds to count. A stale preferred id is skipped: preferred x
 * (not listed), selected b, available [a, b] gives b. The result is null only when availableIds is
 * empty.
 */
internal fun resolveConnectionFocusId(
    preferredId: ConnectionId?,
    selectedId: ConnectionId?,
    availableIds: List<ConnectionId>,
): ConnectionId? =
    preferredId
        ?.takeIf { it in availableIds }
        ?: selectedId
            ?.takeIf { it in availableIds }
        ?: availableIds.firstOrNull()

/**
 * Shows only the header and a progress spinner. Unlike the empty, list, picker and form states, it
 * requests no focus itself.
 */
@Composable
fun ForgeConnectionsLoading(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ConnectionsScaffold(
        modifier = modifier,
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_loading),
        onBack = onBack,
    ) {
        CircularProgressIndicator(color = ForgeTvColors.accent)
    }
}

@Composable
fun ForgeConnectionsEmpty(
    onBack: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on the remembered requester, so the Add button is focused once, one frame after this
    // state first composes, and not again on each recomposition.
    LaunchedEffect(focusRequester) { focusRequester.requestFocusAfterFrame() }
    ConnectionsScaffold(
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_choose_content),
        onBack = onBack,
        modifier = modifier,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.large))
                    .background(ForgeTvColors.surface)
                    .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large))
                    .padding(horizontal = 40.dp, vertical = 30.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The Xtream drawing serves only as the illustration here; this screen has no
                // connection row whose type it could stand for.
                ForgeConnectionTypeIcon(
                    type = ConnectionType.Xtream,
                    tint = ForgeTvColors.accent,
                    modifier = Modifier.size(42.dp),
                )
                Text(
                    text = stringResource(R.string.conn_empty_title),
                    color = ForgeTvColors.textPrimary,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = stringResource(R.string.conn_empty_message),
                    color = ForgeTvColors.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(4.dp))
                ForgeTvButton(
                    text = stringResource(R.string.conn_add),
                    onClick = onAdd,
                    modifier = Modifier.focusRequester(focusRequester),
                    focusedScale = 1f,
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = null)
                }
                // The disclaimer is placed below the Add button, so it sits after the only
                // focusable element of the card.
                Text(
                    text = stringResource(R.string.conn_disclaimer),
                    style = ForgeTvTypography.metadata,
                )
            }
        }
    }
}

/**
 * Lists the connections with a header Add button and a per-row context menu. focusedId,
 * focusedIndex and restoreTarget are recomputed on every recomposition from restoreConnectionId,
 * screen.selectedId and the current rows. The restore effect uses them only when no menu is open.
 * restoreAddFocus takes priority over any row. The same restoreTarget is also the down target of
 * the back button and of the Add button, so D-pad entry into the list lands on the row that would
 * get focus back.
 */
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
    // rail is attached to the scaffold's back button and serves as the left target of the Add
    // button.
    val rail = remember { FocusRequester() }
    val addFocus = remember { FocusRequester() }
    val listBridge = rememberLazyListState()
    // The id list is rebuilt only when screen.profiles changes, and both requester maps are
    // rebuilt from it. Every listed id then has its own fresh requester, and requesters of rows
    // that left the list are dropped.
    val registrationOrder = remember(screen.profiles) { screen.profiles.map { it.id } }
    val rowFocusRequesters = remember(registrationOrder) { registrationOrder.associateWith { FocusRequester() } }
    val rowReloadFocusRequesters = remember(registrationOrder) { registrationOrder.associateWith { FocusRequester() } }
    val focusedId = resolveConnectionFocusId(
        restoreConnectionId,
        screen.selectedId,
        registrationOrder,
    )
    // indexOfFirst returns -1 when focusedId is null or not found. That is coerced to 0 so
    // scrollToItem always gets a non-negative index.
    val focusedIndex = screen.profiles.indexOfFirst { row -> focusedId != null && row.id == focusedId }.coerceAtLeast(0)
    // With no rows, focusedId is null and the target is addFocus. Down from the back button then
    // lands on Add, and down from Add points back at Add itself.
    val restoreTarget = when {
        focusedId == null -> addFocus
        else -> rowFocusRequesters[focusedId] ?: addFocus
    }

    // actionTargetState holds the row whose context menu is open, and null means the menu is
    // closed. The holder itself is passed to the list items so they can open the menu, while this
    // function reads it through the actionTarget delegate.
    val actionTargetState = remember { mutableStateOf<ConnectionRow?>(null) }
    var actionTarget by actionTargetState
    // This holder is passed to the menu as initialInputState and starts Armed. ForgeConnectionCard
    // reports AwaitingOriginRelease when opened by a held center key, and Armed when opened
    // through its accessibility action.
    val actionInputStateHolder = remember { mutableStateOf(TvContextMenuInputState.Armed) }
    val actionInputState by actionInputStateHolder
    /** Keys the focus restore effect; changed when the context menu closes. */
    var actionTargetSerial by remember { mutableIntStateOf(0) }

    // Closes the context menu and hands focus back to the row it was opened for.
    fun closeContextMenu() {
        val closedRow = actionTarget
        actionTarget = null
        // Only ids still in the current list are reported. A row that has already left
        // screen.profiles is therefore not offered as the next focus preference, and focus falls
        // back through resolveConnectionFocusId.
        if (closedRow != null && closedRow.id in registrationOrder) {
            onFocusedConnection(closedRow.id)
        }
        actionTargetSerial++
    }

    // The effect relaunches whenever any key changes, and a relaunch cancels a pending frame wait
    // from the previous run.
    androidx.compose.runtime.LaunchedEffect(registrationOrder, focusedId, restoreAddFocus, actionTargetSerial, actionTarget) {
        // While a menu is open the effect does nothing, so focus stays inside the menu instead of
        // being pulled back to a row.
        if (actionTarget != null) return@LaunchedEffect
        // The Add-focus flag wins over row restoration and skips the scroll.
        if (restoreAddFocus) {
            addFocus.requestFocusAfterFrame()
            return@LaunchedEffect
        }
        // The list scrolls first so the target row's item is composed and its requester attached;
        // the focus request then waits one more frame.
        listBridge.scrollToItem(focusedIndex)
        restoreTarget.requestFocusAfterFrame()
    }

    // The back button goes right to Add and down into the list at the restore target. rail is
    // attached to the back button so the Add button can point left at it.
    ConnectionsScaffold(
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_subtitle_list_hint),
        onBack = onBack,
        modifier = modifier,
        backFocusRequester = rail,
        backFocusProperties = {
            right = addFocus
            down = restoreTarget
        },
        headerAction = {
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
                contextInputState = actionInputStateHolder,
                contextRow = actionTargetState,
            )
        },
    )
    // The menu is composed only while a row is targeted. title, labels and actions are rebuilt on
    // each recomposition, so changes in the row's test state show up while the menu is open.
    actionTarget?.let { target ->
        val titleA = stringResource(R.string.conn_actions_title).uppercase()
        // Re-evaluated each recomposition so Test→Testing can drop the Test row in place.
        val busy = screen.tests[target.id] is ConnectionTestState.Testing
        val lblTest = stringResource(R.string.conn_action_test)
        val lblEdit = stringResource(R.string.conn_action_edit)
        val lblDelete = stringResource(R.string.conn_action_delete)
        // Edit and Delete are always offered; Test is added only when busy is false. The menu
        // therefore has three entries, or two while this row is testing. Each action runs its
        // callback first and then closes the menu.
        val actions = buildList {
            if (!busy) {
                add(
                    ForgeTvContextMenuAction(
                        label = lblTest,
                        onClick = {
                            onTest(target)
                            closeContextMenu()
                        },
                    ),
                )
            }
            add(
                ForgeTvContextMenuAction(
                    label = lblEdit,
                    onClick = {
                        onEdit(target)
                        closeContextMenu()
                    },
                ),
            )
            add(
                ForgeTvContextMenuAction(
                    label = lblDelete,
                    onClick = {
                        onDelete(target)
                        closeContextMenu()
                    },
                ),
            )
        }
        // The focus key is the row id, and dismissal goes through the same closeContextMenu path
        // as the actions. Focus therefore returns to the row the same way in both cases.
        ForgeTvContextMenu(
            title = titleA,
            subtitle = target.displayName,
            focusKey = target.id,
            initialInputState = actionInputState,
            onDismiss = ::closeContextMenu,
            actions = actions,
        )
    }
}

/**
 * Header action of the list: the Add button. Left returns to the back button, and down enters the
 * list at the row focus would be restored to.
 */
@Composable
private fun ConnectionActionsPanel(
    addFocusRequester: FocusRequester,
    restoreFocusRequester: FocusRequester,
    onAdd: () -> Unit,
    rail: FocusRequester,
) {
    // Both directions are explicit rather than found by geometric search: left jumps to the back
    // button, and down jumps to the caller's restore target.
    ForgeTvButton(
        text = stringResource(R.string.conn_add),
        onClick = onAdd,
        modifier = Modifier
            .focusRequester(addFocusRequester)
            .focusProperties {
                left = rail
                down = restoreFocusRequester
            },
    ) {
        ForgeAddIcon()
    }
}

/**
 * The connection rows, one [ForgeConnectionCard] each. A long press or the actions button records
 * the row and its input state in [contextRow] and [contextInputState], which open the menu.
 */
@Composable
private fun ListOfProfiles(
    lazyListState: LazyListState,
    viewModel: ConnectionScreen.List,
    operationRunning: Boolean,
    onFocusedConnection: (ConnectionId) -> Unit,
    onSelect: (ConnectionRow) -> Unit,
    rowFocusRequesters: Map<ConnectionId, FocusRequester>,
    rowReloadFocusRequesters: Map<ConnectionId, FocusRequester>,
    restoreFocusRequester: FocusRequester,
    contextInputState: MutableState<TvContextMenuInputState>,
    contextRow: MutableState<ConnectionRow?>,
) {
    val rows = viewModel.profiles
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each item calls the value returned by ForgeConnectionsListItemContent with this item
        // scope and the index. The key builder receives row.id.value for each row. The
        // restoreFocusRequester given here is the Add button's requester, not the row restore
        // target.
        items(
            count = rows.size,
            key = ForgeConnectionsListItemKey({ _, row -> row.id.value }, rows),
            contentType = ForgeConnectionsListItemType(rows),
        ) { index ->
            ForgeConnectionsListItemContent(
                rows,
                viewModel,
                operationRunning,
                onFocusedConnection,
                onSelect,
                rowFocusRequesters,
                rowReloadFocusRequesters,
                restoreFocusRequester,
                contextInputState,
                contextRow,
            )(this, index)
        }
    }
}

/**
 * Draws one connection row as a wide main area plus a trailing actions button. The focus of either
 * part sets the shared cardFocused highlight. The center, Enter and numpad Enter keys are handled
 * by hand in onPreviewKeyEvent and always consumed, so a short press clicks and a held press
 * reports onLongClick with AwaitingOriginRelease. The clickable modifier then handles only the
 * clicks that do not arrive through those keys. Both parts call onFocused, so the caller learns
 * the row has focus whichever part holds it.
 */
@Composable
internal fun ForgeConnectionCard(
    row: ConnectionRow,
    active: Boolean,
    testState: ConnectionTestState?,
    enabled: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    onActionsClick: () -> Unit,
    mainFocusRequester: FocusRequester,
    actionsFocusRequester: FocusRequester,
    topFocusRequester: FocusRequester,
    first: Boolean,
    last: Boolean,
    modifier: Modifier = Modifier,
) {
    val contextActionsLabel = stringResource(R.string.conn_actions_title)
    // Focus flags and press state are remembered per row.id. An item slot that is reused for a
    // different row starts unfocused and unpressed.
    var mainFocused by remember(row.id) { mutableStateOf(false) }
    var actionsFocused by remember(row.id) { mutableStateOf(false) }
    val cardFocused = mainFocused || actionsFocused
    val centerPressState = remember(row.id) { mutableStateOf(TvCenterPressState()) }
    val shape = RoundedCornerShape(ForgeTvShapes.medium)

    // Center/Enter press tracking: a short press clicks, a held press opens the context menu.
    fun dispatch(event: TvCenterPressEvent) {
        // current is read before any write, so Up and LongDown decide from the state as it was
        // before this event. Down then Up gives one onClick. Down, then LongDown, then Up gives
        // one onLongClick and no click. When enabled is false, the state still changes but neither
        // callback fires.
        val current = centerPressState.value
        when (event) {
            // Every fresh Down replaces the state outright, which drops any flag left over from a
            // previous press.
            TvCenterPressEvent.Down -> centerPressState.value = TvCenterPressState(pressed = true)
            TvCenterPressEvent.LongDown -> {
                // The guard lets the long press fire only once per press, even though repeat
                // events keep arriving while the key is held.
                if (current.pressed && !current.longPressTriggered) {
                    centerPressState.value = current.copy(longPressTriggered = true)
                    if (enabled) onLongClick(TvContextMenuInputState.AwaitingOriginRelease)
                }
            }

            TvCenterPressEvent.Up -> {
                centerPressState.value = TvCenterPressState()
                // The condition uses the state captured before the reset, so a press that already
                // fired a long press does not also click on release.
                if (current.pressed && !current.longPressTriggered && enabled) onClick()
            }

            // Any other action ends the press without a click or a long press.
            TvCenterPressEvent.Cancel -> centerPressState.value = TvCenterPressState()
        }
    }

    // Background and border follow the same priority: focused first, then active, then the default
    // surface.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .clip(shape)
            .background(
                when {
                    cardFocused -> ForgeTvColors.surfaceElevated
                    active -> ForgeTvColors.accentSoft.copy(alpha = 0.72f)
                    else -> ForgeTvColors.surfaceRaised
                },
            )
            .border(
                width = if (cardFocused) 2.dp else 1.dp,
                color = when {
                    cardFocused -> ForgeTvColors.accent
                    active -> ForgeTvColors.accentStrong.copy(alpha = 0.72f)
                    else -> ForgeTvColors.border
                },
                shape = shape,
            )
            .padding(end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clickable further down still gives the main area touch and accessibility clicks.
        // Center-type keys never reach it, because the preview handler consumes them first.
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 78.dp)
                .focusRequester(mainFocusRequester)
                .onFocusChanged {
                    mainFocused = it.isFocused
                    // Any focus change, gained or lost, resets the press state. A release that
                    // arrives after focus has moved away therefore cannot click this row.
                    centerPressState.value = TvCenterPressState()
                    if (it.isFocused) onFocused()
                }
                .focusProperties {
                    // The first row sends up to the caller's target, and the last row cancels down
                    // so focus does not leave the list downward. Left is cancelled, and right
                    // always goes to the actions button.
                    if (first) up = topFocusRequester
                    if (last) down = FocusRequester.Cancel
                    left = FocusRequester.Cancel
                    right = actionsFocusRequester
                }
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    if (!enabled) disabled()
                    // The action opens the menu Armed, since no key is held. The lambda returns
                    // enabled to report whether the action was handled.
                    customActions = listOf(
                        CustomAccessibilityAction(contextActionsLabel) {
                            if (enabled) onLongClick(TvContextMenuInputState.Armed)
                            enabled
                        },
                    )
                }
                .onPreviewKeyEvent { keyEvent ->
                    val native = keyEvent.nativeKeyEvent
                    // Keys other than center, Enter and numpad Enter are returned unconsumed, so
                    // D-pad navigation works normally.
                    if (!keyEvent.isConnectionCenterKey()) return@onPreviewKeyEvent false
                    when {
                        // The first ACTION_DOWN, with repeatCount 0, starts a press. Any repeat
                        // ACTION_DOWN while the key is held is treated as the long-press signal.
                        native.action == NativeKeyEvent.ACTION_DOWN && native.repeatCount == 0 -> {
                            dispatch(TvCenterPressEvent.Down)
                        }

                        native.action == NativeKeyEvent.ACTION_DOWN -> {
                            dispatch(TvCenterPressEvent.LongDown)
                        }

                        native.action == NativeKeyEvent.ACTION_UP -> {
                            // eventTime and downTime are both in milliseconds, so their difference
                            // is how long the key was held. A hold of at least the long-press
                            // timeout fires LongDown before Up, even if no repeat arrived. With a
                            // 500 ms timeout, release at 520 ms opens the menu and release at 200
                            // ms clicks.
                            if (native.eventTime - native.downTime >= ViewConfiguration.getLongPressTimeout()) {
                                dispatch(TvCenterPressEvent.LongDown)
                            }
                            dispatch(TvCenterPressEvent.Up)
                        }

                        else -> dispatch(TvCenterPressEvent.Cancel)
                    }
                    // Every center-type event is consumed, whichever branch ran.
                    true
                }
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.small))
                    .background(if (active) ForgeTvColors.accentStrong.copy(alpha = 0.24f) else ForgeTvColors.surfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                // The icon takes the accent tint when the card is focused or active.
                ForgeConnectionTypeIcon(
                    type = row.type,
                    tint = if (cardFocused || active) ForgeTvColors.accent else ForgeTvColors.textSecondary,
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = row.displayName,
                        color = ForgeTvColors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (active) {
                        ConnectionBadge(
                            text = stringResource(R.string.conn_badge_active).uppercase(Locale.ROOT),
                            color = ForgeTvColors.watched,
                        )
                    }
                    ConnectionBadge(
                        text = connectionTypeLabel(row.type).uppercase(Locale.ROOT),
                        color = ForgeTvColors.accent,
                    )
                }
                // The hint line shows that the row is current when active, and otherwise prompts
                // to press OK to use it.
                Text(
                    text = stringResource(if (active) R.string.conn_current else R.string.conn_press_ok_to_use),
                    color = ForgeTvColors.textMuted,
                    fontSize = 12.sp,
                )
                // The message is non-compact, so a failure shows its localized message on up to
                // two lines.
                ConnectionTestMessage(state = testState, compact = false)
            }
        }
        // The button reports its focus into actionsFocused, so the whole card highlights while it
        // is focused. It also shares onFocused with the main area.
        ConnectionActionsButton(
            displayName = row.displayName,
            enabled = enabled,
            focusRequester = actionsFocusRequester,
            mainFocusRequester = mainFocusRequester,
            topFocusRequester = topFocusRequester,
            first = first,
            last = last,
            onFocused = onFocused,
            onFocusChanged = { actionsFocused = it },
            onClick = onActionsClick,
        )
    }
}

/**
 * The badge uses its colour twice: at 18% alpha for the background and at full strength for the
 * text.
 */
@Composable
private fun ConnectionBadge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(color.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The trailing button that opens a row's menu. Its content description includes the row's display
 * name. Up, down and left mirror the main area, left returns to the main area, and right is
 * cancelled, so focus stays within the row horizontally.
 */
@Composable
private fun ConnectionActionsButton(
    displayName: String,
    enabled: Boolean,
    focusRequester: FocusRequester,
    mainFocusRequester: FocusRequester,
    topFocusRequester: FocusRequester,
    first: Boolean,
    last: Boolean,
    onFocused: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    // This local flag drives the button's own highlight and icon tint. The same value is forwarded
    // through onFocusChanged for the card highlight.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    val actionsLabel = stringResource(R.string.conn_actions_for, displayName)
    Box(
        modifier = Modifier
            .size(40.dp)
            .focusRequester(focusRequester)
            .onFocusChanged {
                focused = it.isFocused
                onFocusChanged(it.isFocused)
                if (it.isFocused) onFocused()
            }
            .focusProperties {
                if (first) {
                    up = topFocusRequester
                }
                if (last) {
                    down = FocusRequester.Cancel
                }
                left = mainFocusRequester
                right = FocusRequester.Cancel
            }
            .clip(shape)
            .background(if (focused) ForgeTvColors.accentSoft else Color.Transparent)
            .border(
                if (focused) 2.dp else 0.dp,
                if (focused) ForgeTvColors.accent else Color.Transparent,
                shape,
            )
            .semantics(mergeDescendants = false) { contentDescription = actionsLabel }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ForgeMoreIcon(if (focused) ForgeTvColors.accent else ForgeTvColors.textMuted)
    }
}

/**
 * Offers the two connection types as side-by-side cards with explicit focus links. The back
 * button's down goes to Xtream, both cards go up to the back button, and left/right move between
 * the cards. Choosing a card only calls onChoose with its type.
 */
@Composable
internal fun ForgeConnectionTypePicker(
    onBack: () -> Unit,
    onChoose: (ConnectionType) -> Unit,
    modifier: Modifier = Modifier,
) {
    val xtreamFocus = remember { FocusRequester() }
    val m3uFocus = remember { FocusRequester() }
    val topFocus = remember { FocusRequester() }

    // The Xtream card takes the initial focus once the first frame is laid out.
    LaunchedEffect(xtreamFocus) {
        xtreamFocus.requestFocusAfterFrame()
    }

    ConnectionsScaffold(
        title = stringResource(R.string.conn_add),
        subtitle = stringResource(R.string.conn_subtitle_source_type),
        onBack = onBack,
        modifier = modifier,
        backFocusRequester = topFocus,
        backFocusProperties = {
            down = xtreamFocus
        },
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                ConnectionTypeCard(
                    type = ConnectionType.Xtream,
                    title = "Xtream",
                    subtitle = stringResource(R.string.conn_type_xtream_description),
                    onClick = { onChoose(ConnectionType.Xtream) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(xtreamFocus)
                        .focusProperties {
                            up = topFocus
                            right = m3uFocus
                        },
                )
                ConnectionTypeCard(
                    type = ConnectionType.M3u,
                    title = stringResource(R.string.rail_account_m3u),
                    subtitle = stringResource(R.string.conn_type_m3u_description),
                    onClick = { onChoose(ConnectionType.M3u) },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(m3uFocus)
                        .focusProperties {
                            up = topFocus
                            left = xtreamFocus
                        },
                )
            }
        }
    }
}

/**
 * A fixed-height, clickable type card. Its own focus flag switches the background and border
 * between the focused and resting styles.
 */
@Composable
private fun ConnectionTypeCard(
    type: ConnectionType,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(ForgeTvShapes.medium)
    // onFocusChanged comes before clickable in the chain, so it observes the focus state of the
    // clickable node further down.
    Row(
        modifier = modifier
            .height(126.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (focused) ForgeTvColors.surfaceElevated else ForgeTvColors.surfaceRaised)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
                shape = shape,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 22.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(ForgeTvShapes.small))
                .background(ForgeTvColors.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            ForgeConnectionTypeIcon(type, tint = ForgeTvColors.accent)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = ForgeTvColors.textPrimary, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = ForgeTvColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * The form screen for [ConnectionScreen.Form]: the header with back, and the form below. Edits stay
 * local until saved or tested; a new [initial] starts over from it.
 */
@Composable
fun ForgeConnectionForm(
    initial: ConnectionForm,
    errors: Map<ConnectionField, String>,
    testState: ConnectionTestState,
    operationRunning: Boolean,
    onSave: (ConnectionForm) -> Unit,
    onTest: (ConnectionForm) -> Unit,
    onInvalidateTest: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local edits are remembered against initial. An initial that is not equal to the previous one
    // replaces the edited form and discards unsaved changes.
    val formState = remember(initial) { mutableStateOf(initial) }
    // A running test is not shown as saving, because saving is passed as operationRunning &&
    // !testing.
    val testing = testState is ConnectionTestState.Testing
    // This requester is attached to the back button and is also the up target above the first
    // field. The initial focus therefore lands on the back button.
    val initialFocus = remember { FocusRequester() }
    // Focus is requested again only when the connection id or the type changes, not on other
    // changes to initial.
    LaunchedEffect(initial.id, initial.type) {
        initialFocus.requestFocusAfterFrame()
    }
    // A null id selects the add title, and any other id selects the edit title.
    ConnectionsScaffold(
        title = if (initial.id == null) stringResource(R.string.conn_add) else stringResource(R.string.conn_edit),
        subtitle = if (initial.type == ConnectionType.Xtream) {
            stringResource(R.string.conn_subtitle_xtream_account)
        } else {
            stringResource(R.string.rail_account_m3u)
        },
        onBack = onCancel,
        modifier = modifier,
        backFocusRequester = initialFocus,
    ) {
        ForgeConnectionForm(
            formState = formState,
            errors = errors,
            saving = operationRunning && !testing,
            testing = testing,
            testState = testState,
            topFormFocusRequester = initialFocus,
            onTest = onTest,
            onSave = onSave,
            onFieldEdited = onInvalidateTest,
        )
    }
}

/** The requester of the field shown before [target], or null above the first one. */
private fun List<ConnectionFormFieldTarget>.previousFieldOrNull(
    target: ConnectionFormFieldTarget,
    requesters: Map<ConnectionFormFieldTarget, FocusRequester>,
): FocusRequester? = getOrNull(indexOf(target) - 1)?.let(requesters::getValue)

/** The requester of the field shown after [target], or null below the last one. */
private fun List<ConnectionFormFieldTarget>.nextFieldOrNull(
    target: ConnectionFormFieldTarget,
    requesters: Map<ConnectionFormFieldTarget, FocusRequester>,
): FocusRequester? = getOrNull(indexOf(target) + 1)?.let(requesters::getValue)

// Connection form: a header card, the fields for the selected connection type,
// the EPG field and the row with the test and save buttons.
@Composable
private fun ForgeConnectionForm(
    formState: MutableState<ConnectionForm>,
    errors: Map<ConnectionField, String>,
    saving: Boolean,
    testing: Boolean,
    testState: ConnectionTestState,
    topFormFocusRequester: FocusRequester,
    onTest: (ConnectionForm) -> Unit,
    onSave: (ConnectionForm) -> Unit,
    onFieldEdited: () -> Unit
) {
    // A requester is remembered for every enum entry, including fields the current type hides.
    // Switching type therefore never needs a new requester.
    val requesters = remember {
        ConnectionFormFieldTarget.entries.associateWith { FocusRequester() }
    }
    // The visible order is recomputed only when the form's type changes.
    val fieldTargets = remember(formState.value.type) {
        connectionFormFieldOrder(formState.value.type)
    }
    // For both types this resolves to the EPG field, the up target of the test and save buttons.
    val lastFieldRequester = requesters.getValue(fieldTargets.last())
    val testConnectionFocusRequester = remember { FocusRequester() }
    val saveConnectionFocusRequester = remember { FocusRequester() }

    fun requester(target: ConnectionFormFieldTarget): FocusRequester = requesters.getValue(target)

    // Above the first visible field focus leaves the form.
    fun upRequester(target: ConnectionFormFieldTarget): FocusRequester =
        fieldTargets.previousFieldOrNull(target, requesters) ?: topFormFocusRequester

    // Below the last visible field focus moves to the test button.
    fun downRequester(target: ConnectionFormFieldTarget): FocusRequester =
        fieldTargets.nextFieldOrNull(target, requesters) ?: testConnectionFocusRequester

    // imePadding keeps the form clear of the on-screen keyboard. The inner column scrolls when the
    // content is taller than the space left.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.small))
                    .background(ForgeTvColors.surface)
                    .border(
                        1.dp,
                        ForgeTvColors.border,
                        RoundedCornerShape(ForgeTvShapes.small)
                    )
                    .padding(horizontal = 13.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                ForgeConnectionTypeIcon(
                    type = formState.value.type,
                    tint = ForgeTvColors.accent,
                    modifier = Modifier.size(24.dp)
                )
                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = connectionTypeLabel(formState.value.type),
                        color = ForgeTvColors.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.conn_credentials_encrypted),
                        style = ForgeTvTypography.metadata
                    )
                }
            }

            // Every field's onValueChange calls onFieldEdited before storing the new value, so any
            // keystroke invalidates an earlier test result. The identity string uses the
            // connection id, or "new" for an unsaved form.
            ForgeTvFormField(
                value = formState.value.displayName,
                onValueChange = {
                    onFieldEdited()
                    formState.value = formState.value.copy(displayName = it)
                },
                label = stringResource(R.string.conn_field_display_name),
                identity = "connection:${formState.value.id ?: "new"}:display-name",
                tvFocusRequester = requester(ConnectionFormFieldTarget.DisplayName),
                upFocusRequester = upRequester(ConnectionFormFieldTarget.DisplayName),
                downFocusRequester = downRequester(ConnectionFormFieldTarget.DisplayName),
                error = localizedError(errors, ConnectionField.DISPLAY_NAME),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done)
            )

            // Xtream shows server, username and password fields; any other type shows only the
            // playlist URL field. The EPG field follows in both cases.
            if (formState.value.type == ConnectionType.Xtream) {
                ForgeTvFormField(
                    value = formState.value.serverUrl,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(serverUrl = it)
                    },
                    label = stringResource(R.string.conn_field_server_url),
                    identity = "connection:${formState.value.id ?: "new"}:server-url",
                    tvFocusRequester = requester(ConnectionFormFieldTarget.ServerUrl),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.ServerUrl),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.ServerUrl),
                    error = localizedError(errors, ConnectionField.SERVER_URL),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
                )
                ForgeTvFormField(
                    value = formState.value.username,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(username = it)
                    },
                    label = stringResource(R.string.conn_field_username),
                    identity = "connection:${formState.value.id ?: "new"}:username",
                    tvFocusRequester = requester(ConnectionFormFieldTarget.Username),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.Username),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.Username),
                    error = localizedError(errors, ConnectionField.USERNAME),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done)
                )
                ForgeTvFormField(
                    value = formState.value.password,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(password = it)
                    },
                    label = stringResource(R.string.conn_field_password),
                    identity = "connection:${formState.value.id ?: "new"}:password",
                    tvFocusRequester = requester(ConnectionFormFieldTarget.Password),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.Password),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.Password),
                    error = localizedError(errors, ConnectionField.PASSWORD),
                    supportingText = if (formState.value.hasExistingPassword) {
                        // The keep-saved-password hint appears only when the form already has a
                        // stored password; null shows no supporting text.
                        stringResource(R.string.conn_keep_saved_password)
                    } else {
                        null
                    },
                    password = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done)
                )
            } else {
                ForgeTvFormField(
                    value = formState.value.playlistUrl,
                    onValueChange = {
                        onFieldEdited()
                        formState.value = formState.value.copy(playlistUrl = it)
                    },
                    label = stringResource(R.string.conn_field_playlist_url),
                    identity = "connection:${formState.value.id ?: "new"}:playlist-url",
                    tvFocusRequester = requester(ConnectionFormFieldTarget.PlaylistUrl),
                    upFocusRequester = upRequester(ConnectionFormFieldTarget.PlaylistUrl),
                    downFocusRequester = downRequester(ConnectionFormFieldTarget.PlaylistUrl),
                    error = localizedError(errors, ConnectionField.PLAYLIST_URL),
                    supportingText = if (formState.value.hasExistingPlaylistUrl) {
                        // The keep-saved hint appears only when a playlist URL is already stored.
                        stringResource(R.string.conn_keep_saved_playlist_url)
                    } else {
                        null
                    },
                    password = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
                )
            }

            ForgeTvFormField(
                value = formState.value.epgUrl,
                onValueChange = {
                    onFieldEdited()
                    formState.value = formState.value.copy(epgUrl = it)
                },
                label = stringResource(R.string.conn_field_epg_url),
                identity = "connection:${formState.value.id ?: "new"}:epg-url",
                tvFocusRequester = requester(ConnectionFormFieldTarget.EpgUrl),
                upFocusRequester = upRequester(ConnectionFormFieldTarget.EpgUrl),
                downFocusRequester = downRequester(ConnectionFormFieldTarget.EpgUrl),
                error = localizedError(errors, ConnectionField.EPG_URL),
                supportingText = if (formState.value.hasExistingEpgUrl) {
                    // The same pattern applies to a stored EPG URL.
                    stringResource(R.string.conn_keep_saved_epg_url)
                } else {
                    null
                },
                password = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done)
            )

            // Both buttons are disabled while either saving or testing. Up from both goes to the
            // last field, down is cancelled, and left/right move only between the two buttons. The
            // spacer pushes the test message to the row's far end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The label switches to the short testing text while a test runs. onTest receives
                // the current local form, not initial.
                ForgeTvButton(
                    text = stringResource(
                        if (testing) R.string.conn_testing_short else R.string.conn_action_test
                    ),
                    onClick = { onTest(formState.value) },
                    modifier = Modifier
                        .focusRequester(testConnectionFocusRequester)
                        .focusProperties {
                            up = lastFieldRequester
                            down = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = saveConnectionFocusRequester
                        },
                    enabled = !saving && !testing,
                    primary = false,
                    compact = true,
                    focusedScale = 1f
                )
                // onSave receives the edited local form. Its label switches to the saving text
                // while saving is true.
                ForgeTvButton(
                    text = stringResource(
                        if (saving) R.string.conn_saving else R.string.action_save
                    ),
                    onClick = { onSave(formState.value) },
                    modifier = Modifier
                        .focusRequester(saveConnectionFocusRequester)
                        .focusProperties {
                            up = lastFieldRequester
                            down = FocusRequester.Cancel
                            left = testConnectionFocusRequester
                            right = FocusRequester.Cancel
                        },
                    enabled = !saving && !testing,
                    compact = true,
                    focusedScale = 1f
                )
                Spacer(Modifier.weight(1f))
                // The message is non-compact, so failures show the localized message rather than
                // the generic failed text.
                ConnectionTestMessage(testState, false)
            }
        }
    }
}

/**
 * Delete confirmation shown through [ForgeTvContextMenu]. The delete action is left out while an
 * operation is running, so only cancel remains.
 */
@Composable
fun ForgeConnectionDeleteDialog(
    row: ConnectionRow,
    operationRunning: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val cancelLabel = stringResource(R.string.action_cancel)
    val deleteLabel = stringResource(R.string.conn_action_delete)
    // The arguments are passed positionally, in order: the uppercased title, the warning naming
    // the row, a focus key built from the row id, the Armed input state, the dismiss callback, the
    // actions, and a final number passed through unchanged.
    ForgeTvContextMenu(
        stringResource(R.string.conn_delete_title).uppercase(),
        stringResource(R.string.conn_delete_warning, row.displayName),
        "delete:${row.id.value}",
        TvContextMenuInputState.Armed,
        onDismiss,
        buildList {
            // Cancel comes first and is always present, so the dialog can still be closed while an
            // operation runs.
            add(ForgeTvContextMenuAction(cancelLabel, onDismiss))
            if (!operationRunning) {
                add(ForgeTvContextMenuAction(deleteLabel, onConfirm))
            }
        },
        9,
    )
}

@Composable
fun ForgeConnectionsFailure(
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Failure screen: the header plus an error state whose single action calls onRetry.
    ConnectionsScaffold(
        title = stringResource(R.string.nav_connections),
        subtitle = stringResource(R.string.conn_failure_subtitle),
        onBack = onBack,
        modifier = modifier,
    ) {
        ForgeTvErrorState(
            title = stringResource(R.string.conn_failure_title),
            message = stringResource(R.string.conn_failure_message),
            actionLabel = stringResource(R.string.action_retry),
            onAction = onRetry,
        )
    }
}

// Lays out the header with a back button, title, subtitle and optional header
// action above the screen content.
@Composable
private fun ConnectionsScaffold(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backFocusRequester: FocusRequester? = null,
    backFocusProperties: FocusProperties.() -> Unit = {},
    headerAction: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // A vertical gradient sits behind the whole screen, ending in the theme background colour for
    // the lower two thirds.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0D1A28), ForgeTvColors.background, ForgeTvColors.background)))
    ) {
        Column(Modifier.fillMaxSize().padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = 22.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A requester is attached only when the caller gives one. The focus properties
                // block is always applied, and its empty default leaves normal navigation.
                ForgeTvBackButton(
                    onClick = onBack,
                    modifier = Modifier
                        .then(if (backFocusRequester != null) Modifier.focusRequester(backFocusRequester) else Modifier)
                        .focusProperties(backFocusProperties)
                )
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("MELSAZO", style = ForgeTvTypography.eyebrow)
                    Text(title, style = ForgeTvTypography.screenTitle)
                    Text(subtitle, style = ForgeTvTypography.metadata)
                }
                Spacer(Modifier.weight(1f))
                // The spacer before the header action pushes it to the right end of the header
                // row.
                headerAction?.invoke()
            }
            Spacer(Modifier.height(16.dp))
            // The content box takes all the height left below the header, through weight.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                content()
            }
        }
    }
}

/**
 * Only the presence of a key in errors matters here. The message shown comes from the field's
 * validationMessageRes(), not from the string stored in the map.
 */
@Composable
private fun localizedError(errors: Map<ConnectionField, String>, field: ConnectionField): String? =
    errors[field]?.let { stringResource(field.validationMessageRes()) }

@Composable
private fun ConnectionTestMessage(state: ConnectionTestState?, compact: Boolean) {
    // null and Idle draw nothing. compact picks shorter texts and smaller type; Failure also uses
    // it to limit the message to one line.
    when (state) {
        null, ConnectionTestState.Idle -> Unit
        ConnectionTestState.Testing -> Text(
            stringResource(if (compact) R.string.conn_testing_short else R.string.conn_testing),
            color = ForgeTvColors.warning,
            fontSize = if (compact) 11.sp else 12.sp,
        )
        is ConnectionTestState.Success -> Text(
            state.accountStatus?.let { SharedLiteralMessages[it] }?.let { stringResource(it) }
                ?: stringResource(R.string.conn_test_verified),
            color = ForgeTvColors.watched,
            fontSize = if (compact) 11.sp else 12.sp,
        )
        is ConnectionTestState.Failure -> Text(
            if (compact) {
                // Compact failures show a generic failed text; full failures show the state's own
                // message, localized.
                stringResource(R.string.conn_test_failed)
            } else {
                state.message.localizedSharedMessage()
            },
            color = ForgeTvColors.danger,
            fontSize = if (compact) 11.sp else 12.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ForgeConnectionTypeIcon(type: ConnectionType, tint: Color, modifier: Modifier = Modifier) {
    // A size already on the caller's modifier wins, because the later size(26.dp) must fit inside
    // the incoming fixed constraints. 26 dp applies only when the caller sets no size. All
    // coordinates are fractions of the canvas, so the drawing scales with it.
    Canvas(modifier.size(26.dp)) {
        val stroke = Stroke(width = 1.8.dp.toPx())
        when (type) {
            // Xtream is drawn as a rounded screen outline with a short stem and a base line below
            // it.
            ConnectionType.Xtream -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(size.width * 0.14f, size.height * 0.16f),
                    size = Size(size.width * 0.72f, size.height * 0.60f),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = stroke,
                )
                drawLine(tint, Offset(size.width * 0.40f, size.height * 0.88f), Offset(size.width * 0.60f, size.height * 0.88f), strokeWidth = stroke.width)
                drawLine(tint, Offset(size.width * 0.50f, size.height * 0.76f), Offset(size.width * 0.50f, size.height * 0.88f), strokeWidth = stroke.width)
            }
            ConnectionType.M3u -> {
                // M3u is drawn as three bullet dots, each followed by a line, at 25%, 50% and 75%
                // of the height.
                repeat(3) { index ->
                    val y = size.height * (0.25f + index * 0.25f)
                    drawCircle(tint, radius = 1.6.dp.toPx(), center = Offset(size.width * 0.18f, y))
                    drawLine(tint, Offset(size.width * 0.32f, y), Offset(size.width * 0.84f, y), strokeWidth = stroke.width)
                }
            }
        }
    }
}

// Small icon drawings, a center-key check, a delayed focus request, and state setters
// used by the connection list, card and form.

@Composable
private fun ForgeAddIcon() {
    // A plus sign made of two lines spanning 18% to 82% of the canvas in each direction.
    Canvas(Modifier.size(16.dp)) {
        val color = ForgeTvColors.textPrimary
        val stroke = 1.8.dp.toPx()
        drawLine(color, Offset(size.width / 2f, size.height * 0.18f), Offset(size.width / 2f, size.height * 0.82f), stroke)
        drawLine(color, Offset(size.width * 0.18f, size.height / 2f), Offset(size.width * 0.82f, size.height / 2f), stroke)
    }
}

@Composable
private fun ForgeMoreIcon(tint: Color) {
    // Three vertically stacked dots, centred horizontally, at 25%, 50% and 75% of the height.
    Canvas(Modifier.size(18.dp)) {
        repeat(3) { index ->
            val x = size.width / 2f
            val y = size.height * (0.25f + index * 0.25f)
            drawCircle(color = tint, radius = 1.5.dp.toPx(), center = Offset(x, y))
        }
    }
}

/**
 * D-pad center, Enter and numpad Enter all count as the same select key for the card's press
 * tracking.
 */
private fun KeyEvent.isConnectionCenterKey(): Boolean {
    return nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_ENTER ||
        nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
}

// Waits for the next frame before requesting focus.
private suspend fun FocusRequester.requestFocusAfterFrame() {
    // withFrameNanos suspends until the next frame, so a requester attached during this
    // composition is in place before requestFocus runs. If the calling effect is cancelled first,
    // no request is made.
    withFrameNanos { }
    requestFocus()
}

/**
 * A null row means no row is targeted; ForgeConnectionsList treats a null target as a closed menu.
 */
private fun setConnectionRow(state: MutableState<ConnectionRow?>, row: ConnectionRow?) {
    state.value = row
}

private fun setTvMenuInputState(state: MutableState<TvContextMenuInputState>, input: TvContextMenuInputState) {
    state.value = input
}

/**
 * The value is written through intValue, the primitive accessor of MutableIntState, so the index
 * is not boxed.
 */
private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Passing a default TvCenterPressState() returns the card to its idle press state, the same value
 * the card uses for its resets.
 */
private fun setCardPressState(state: MutableState<TvCenterPressState>, pressState: TvCenterPressState) {
    state.value = pressState
}

/**
 * A null form is accepted, so the holder can be cleared as well as set.
 */
private fun setForm(state: MutableState<ConnectionForm?>, form: ConnectionForm?) {
    state.value = form
}
