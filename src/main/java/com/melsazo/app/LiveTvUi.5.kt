package com.melsazo.app

import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import java.util.Locale

// Draws one live channel row with its logo, number, name, programme lines,
// preview label and favourite icon, and handles focus and centre-key presses.
@Composable
private fun ForgeLiveTvChannelRow(
    channel: LiveChannelRow,
    previewing: Boolean,
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    modifier: Modifier = Modifier
) {
    val longPressLabel = stringResource(R.string.cs_channel_actions)
    // Keyed on channel.id so focus and press state reset when this slot shows a different channel.
    var focused by remember(channel.id) { mutableStateOf(false) }
    var centerPress by remember(channel.id) { mutableStateOf(TvCenterPressState()) }

    // Tracks the centre key so a long press opens the context menu instead of also clicking.
    fun dispatch(event: TvCenterPressEvent) {
        when (event) {
            TvCenterPressEvent.Down -> {
                centerPress = TvCenterPressState(keyPressed = true, longPressHandled = false)
            }
            TvCenterPressEvent.LongDown -> {
                // Repeat downs keep arriving while the key is held, so this guard opens the menu
                // only once per press. It also needs a Down seen by this row, so a press that
                // began before focus arrived never opens it.
                if (centerPress.keyPressed && !centerPress.longPressHandled) {
                    centerPress = centerPress.copy(longPressHandled = true)
                    onLongClick(TvContextMenuInputState())
                }
            }
            TvCenterPressEvent.Up -> {
                // The state is read before the reset so Up can choose between click and nothing
                // from the press that just ended.
                val state = centerPress
                centerPress = TvCenterPressState()
                when {
                    state.longPressHandled -> Unit
                    state.keyPressed -> onClick()
                }
            }
            TvCenterPressEvent.Cancel -> {
                centerPress = TvCenterPressState()
            }
        }
    }

    // Runs again only when the channel or its diagnostics change, not on every recomposition.
    LaunchedEffect(channel.id, channel.logoDiagnostics) {
        debugLiveLogo(channel.logoDiagnostics)
    }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 59.dp)
            .onFocusChanged {
                focused = it.isFocused
                // Once focus leaves, this row gets no Up, so a pending press is dropped to keep it
                // from carrying into a later press.
                if (!it.hasFocus) {
                    centerPress = TvCenterPressState()
                }
            }
            .clip(shape)
            .background(
                if (focused) ForgeTvColors.surfaceElevated else ForgeTvColors.surfaceRaised
            )
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) ForgeTvColors.accent else ForgeTvColors.border,
                shape
            )
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = longPressLabel
                // Returning true reports the accessibility long press as handled.
                onLongClick(label = longPressLabel) {
                    onLongClick(TvContextMenuInputState())
                    true
                }
            }
            .onPreviewKeyEvent { event ->
                if (!event.isLiveTvCenterKey()) return@onPreviewKeyEvent false
                val nativeEvent = event.nativeKeyEvent
                when (nativeEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (nativeEvent.repeatCount == 0) {
                            dispatch(TvCenterPressEvent.Down)
                        } else {
                            dispatch(TvCenterPressEvent.LongDown)
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        // Some remotes send no repeat events while the key is held, so a long hold
                        // is also detected here from the hold time. If the timeout were 500 ms, a
                        // 600 ms hold dispatches LongDown before Up, and Up then skips onClick.
                        if (nativeEvent.eventTime - nativeEvent.downTime >= ViewConfiguration.getLongPressTimeout()) {
                            dispatch(TvCenterPressEvent.LongDown)
                        }
                        dispatch(TvCenterPressEvent.Up)
                    }
                    else -> dispatch(TvCenterPressEvent.Cancel)
                }
                // Every centre-key event is consumed here, so the clickable below never sees it.
                // Key clicks come only through dispatch, while clickable still serves touch and
                // accessibility clicks.
                true
            }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ForgeLiveTvChannelIdentityTile(
            logoUrl = channel.logoUrl,
            label = channel.number?.toString() ?: "TV",
            textSize = if (channel.number == null) 10.sp else 12.sp,
            modifier = Modifier.size(38.dp),
            shape = RoundedCornerShape(6.dp)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = channel.name,
                color = ForgeTvColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                stringResource(
                    R.string.cs_now_line,
                    channel.epg?.now?.title ?: stringResource(R.string.cs_programme_unavailable)
                ),
                color = if (channel.epg?.now != null) ForgeTvColors.textSecondary else ForgeTvColors.textMuted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            channel.epg?.next?.title?.let {
                Text(stringResource(R.string.cs_next_line, it), color = ForgeTvColors.textMuted, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        if (previewing) Text(
            stringResource(R.string.cs_previewing).uppercase(Locale.ROOT),
            color = ForgeTvColors.accent,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        ForgeTvHeartIcon(
            isFavorite = channel.isFavorite,
            tint = if (channel.isFavorite) ForgeTvColors.favorite else ForgeTvColors.textMuted,
            size = 15.dp
        )
    }
}
