package com.melsazo.app

import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionTestState
import com.melsazo.app.shared.presentation.connection.ConnectionTestStatus
import com.melsazo.app.shared.presentation.connection.ConnectionType
import java.util.Locale

@Composable
internal fun ForgeConnectionCard(
    row: ConnectionRow,
    active: Boolean,
    testState: ConnectionTestState,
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
    // State is keyed on row.id, so when this slot shows a different row its focus and press state
    // start fresh.
    var mainFocused by remember(row.id) { mutableStateOf(false) }
    var actionsFocused by remember(row.id) { mutableStateOf(false) }
    // The whole card is highlighted while either the main area or the actions button has focus.
    val cardFocused = mainFocused || actionsFocused
    // Kept in a state holder so dispatch can read the latest value between events that arrive
    // before recomposition.
    val centerPressState = remember(row.id) { mutableStateOf(TvCenterPressState()) }
    val shape = RoundedCornerShape(ForgeTvShapes.medium)

    // Center/Enter press tracking: a short press clicks, a held press opens the context menu.
    fun dispatch(event: TvCenterPressEvent) {
        val current = centerPressState.value
        when (event) {
            TvCenterPressEvent.Down -> centerPressState.value = TvCenterPressState(pressed = true)
            TvCenterPressEvent.LongDown -> {
                // Repeats keep arriving while the key is held, so the long press fires only once
                // per press.
                if (current.pressed && !current.longPressHandled) {
                    centerPressState.value = current.copy(longPressHandled = true)
                    // The press is marked handled even when disabled, so releasing the key never
                    // falls through to a click.
                    if (enabled) onLongClick(TvContextMenuInputState.LongPress)
                }
            }

            TvCenterPressEvent.Up -> {
                centerPressState.value = TvCenterPressState()
                // A click needs a Down seen by this card since the last reset, and no long press
                // during it. An Up for a press that began elsewhere does nothing.
                if (current.pressed && !current.longPressHandled && enabled) onClick()
            }

            TvCenterPressEvent.Cancel -> centerPressState.value = TvCenterPressState()
        }
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 78.dp)
            .clip(shape)
            .background(
                when {
                    // Focus styling takes precedence over the active styling.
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
        Row(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 78.dp)
                .focusRequester(mainFocusRequester)
                .onFocusChanged {
                    mainFocused = it.isFocused
                    // Any focus change drops a press in progress, so a key pressed on another item
                    // cannot finish as a click or long press on this one.
                    centerPressState.value = TvCenterPressState()
                    if (it.isFocused) onFocused()
                }
                .focusProperties {
                    // Only the first row sends Up to topFocusRequester, and only the last row
                    // blocks Down. Left is blocked, and Right always moves to this row's actions
                    // button.
                    if (first) up = topFocusRequester
                    if (last) down = FocusRequester.Cancel
                    left = FocusRequester.Cancel
                    right = actionsFocusRequester
                }
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    if (!enabled) disabled()
                    // Gives screen readers a way to reach the context menu, which remote users
                    // open by holding Center or Enter.
                    customActions = listOf(
                        CustomAccessibilityAction(contextActionsLabel) {
                            onLongClick(TvContextMenuInputState.Accessibility)
                            true
                        },
                    )
                }
                .onPreviewKeyEvent { keyEvent ->
                    val native = keyEvent.nativeKeyEvent
                    if (!keyEvent.isConnectionCenterKey()) return@onPreviewKeyEvent false
                    // Any other action on these keys ends the press without clicking or opening
                    // the menu.
                    when {
                        // repeatCount 0 marks the first down of a press. Any later down is a key
                        // repeat, which means the key is being held.
                        native.action == KeyEvent.ACTION_DOWN && native.repeatCount == 0 -> {
                            dispatch(TvCenterPressEvent.Down)
                        }

                        native.action == KeyEvent.ACTION_DOWN -> {
                            dispatch(TvCenterPressEvent.LongDown)
                        }

                        native.action == KeyEvent.ACTION_UP -> {
                            // Some remotes release without sending repeat downs, so a hold at
                            // least as long as the system long-press timeout is turned into
                            // LongDown here, before Up. Up then sees longPressHandled and does not
                            // also click.
                            if (native.eventTime - native.downTime >= ViewConfiguration.getLongPressTimeout()) {
                                dispatch(TvCenterPressEvent.LongDown)
                            }
                            dispatch(TvCenterPressEvent.Up)
                        }

                        else -> dispatch(TvCenterPressEvent.Cancel)
                    }
                    // Center and Enter are always consumed here, so clickable below never handles
                    // them from the remote. It still serves touch and accessibility clicks.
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
                ForgeConnectionTypeIcon(
                    type = row.type,
                    color = if (cardFocused || active) ForgeTvColors.accent else ForgeTvColors.textSecondary,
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
                Text(
                    text = stringResource(if (active) R.string.conn_current else R.string.conn_press_ok_to_use),
                    color = ForgeTvColors.textMuted,
                    fontSize = 12.sp,
                )
                ConnectionTestMessage(state = testState, cleanUrl = true)
            }
        }
        ConnectionActionsButton(
            name = row.displayName,
            enabled = enabled,
            actionsFocusRequester = actionsFocusRequester,
            mainFocusRequester = mainFocusRequester,
            topFocusRequester = topFocusRequester,
            first = first,
            last = last,
            onFocused = onFocused,
            onFocusedChanged = { actionsFocused = it },
            onActionsClick = onActionsClick,
        )
    }
}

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

@Composable
private fun ConnectionActionsButton(
    name: String,
    enabled: Boolean,
    actionsFocusRequester: FocusRequester,
    mainFocusRequester: FocusRequester,
    topFocusRequester: FocusRequester,
    first: Boolean,
    last: Boolean,
    onFocused: () -> Unit,
    onFocusedChanged: (Boolean) -> Unit,
    onActionsClick: () -> Unit,
) {
    val label = stringResource(R.string.conn_actions_title)
    // The row name is added to the content description so each row's actions button can be told
    // apart.
    ForgeTvFocusButton(
        title = label,
        onClick = onActionsClick,
        modifier = Modifier
            .size(width = 48.dp, height = 64.dp)
            .focusRequester(actionsFocusRequester)
            .focusProperties {
                // Same vertical rules as the main area, so Up and Down behave alike from either
                // target. Left returns to the main area, and Right is blocked.
                if (first) up = topFocusRequester
                if (last) down = FocusRequester.Cancel
                left = mainFocusRequester
                right = FocusRequester.Cancel
            },
        enabled = enabled,
        fullWidth = false,
        prominent = false,
        shape = RoundedCornerShape(ForgeTvShapes.small),
        contentDescription = "$label for $name",
        trailingIcon = { focused ->
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (focused) ForgeTvColors.accent else ForgeTvColors.textSecondary,
            )
        },
        onFocusedChanged = {
            onFocusedChanged(it)
            if (it) onFocused()
        },
    )
}

@Composable
internal fun ForgeConnectionTypeIcon(
    type: ConnectionType,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val painter = painterResource(
        when (type) {
            ConnectionType.Xtream -> R.drawable.forge_ic_connection_xtream
            ConnectionType.StalkerPortal -> R.drawable.forge_ic_connection_stalker
            ConnectionType.M3uUrl -> R.drawable.forge_ic_connection_m3u_url
            ConnectionType.LocalFile -> R.drawable.forge_ic_connection_local_file
        },
    )
    ForgeTvMenuIcon(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(28.dp),
        tint = color,
    )
}

/**
 * These labels are fixed English text and are not taken from string resources.
 */
internal fun connectionTypeLabel(type: ConnectionType): String = when (type) {
    ConnectionType.Xtream -> "Xtream"
    ConnectionType.M3uUrl -> "M3U URL"
    ConnectionType.LocalFile -> "Local file"
    ConnectionType.StalkerPortal -> "Stalker portal"
}

@Composable
private fun ConnectionTestMessage(
    state: ConnectionTestState,
    cleanUrl: Boolean,
) {
    // Idle shows nothing, so the card keeps only its name and status lines.
    when (state.status) {
        ConnectionTestStatus.Idle -> Unit
        ConnectionTestStatus.Testing -> Text(
            text = stringResource(R.string.conn_test_testing),
            color = ForgeTvColors.textMuted,
            fontSize = 12.sp,
        )

        ConnectionTestStatus.Success -> Text(
            text = "${state.message} | ${stringResource(R.string.conn_test_success)}",
            color = ForgeTvColors.watched,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )

        ConnectionTestStatus.Failure -> Text(
            text = state.message.ifBlank { stringResource(R.string.conn_test_failed) },
            color = ForgeTvColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )

        ConnectionTestStatus.Invalid -> Text(
            text = state.message.ifBlank { stringResource(R.string.conn_test_invalid) },
            color = ForgeTvColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun androidx.compose.ui.input.key.KeyEvent.isConnectionCenterKey(): Boolean =
    nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER
