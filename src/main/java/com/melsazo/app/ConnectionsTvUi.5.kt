/*
 * Builds the Compose TV pieces for a connections list: the per-row actions button with D-pad focus
 * routing, a connection-type icon and label, the status line under a connection test, and a key
 * check for the select keys. The parts share no state. Focus requesters and callbacks come from
 * the caller, so the button only wires focus between requesters it is given.
 */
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

/**
 * Shows the button placed to the right of a row's main control. The row flags `first` and `last`
 * decide whether vertical D-pad moves may leave the list.
 */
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
    // One localized label serves as the visible title and, with the connection name appended, as
    // the spoken description, so screen readers can tell rows apart.
    val label = stringResource(R.string.conn_actions_title)
    // The focus callback forwards every focus change, and calls `onFocused` only when focus is
    // gained, never when it is lost.
    ForgeTvFocusButton(
        title = label,
        onClick = onActionsClick,
        modifier = Modifier
            .size(width = 48.dp, height = 64.dp)
            .focusRequester(actionsFocusRequester)
            .focusProperties {
                // Only the first row sends Up to the top requester, and only the last row cancels
                // Down so focus stays in the list. For a one-row list both apply. Left always
                // returns to the row's main control. Right is cancelled because nothing lies
                // beyond this button.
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

/**
 * Draws the icon for a connection type at 28dp in the given tint. `size` is chained after the
 * caller's modifier, so a size the caller set earlier comes first and wins.
 */
@Composable
internal fun ForgeConnectionTypeIcon(
    type: ConnectionType,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The `when` is used as a value, so it must cover every `ConnectionType`. Adding a type will
    // not compile until it gets a drawable here and a label below.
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
 * Returns fixed English text rather than string resources, so it reads the same under every
 * locale.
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
    // Idle emits nothing, so the message takes no space until a test starts.
    when (state.status) {
        ConnectionTestStatus.Idle -> Unit
        ConnectionTestStatus.Testing -> Text(
            text = stringResource(R.string.conn_test_testing),
            color = ForgeTvColors.textMuted,
            fontSize = 12.sp,
        )

        // Success puts the state's message before the localized success text, joined by " | ". A
        // blank message still leaves the leading separator.
        ConnectionTestStatus.Success -> Text(
            text = "${state.message} | ${stringResource(R.string.conn_test_success)}",
            color = ForgeTvColors.watched,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )

        // Failure and Invalid show the state's message, and use the resource text only when that
        // message is empty or whitespace. With `softWrap` off, lines break only at newlines in the
        // message. Each line is cut with an ellipsis, and at most two show.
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

/**
 * Treats D-pad center and Enter as the same select key. Only the key code is read, so both the
 * down and the up event of one press match.
 */
private fun androidx.compose.ui.input.key.KeyEvent.isConnectionCenterKey(): Boolean =
    nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER
