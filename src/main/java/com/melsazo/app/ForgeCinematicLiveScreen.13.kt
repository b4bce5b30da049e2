package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.presentation.live.LiveChannelRow

// Context menu for a live channel: the channel's own actions plus the collection action.
@Composable
private fun LiveChannelMenu(
    channel: LiveChannelRow,
    tuned: Boolean,
    nowMillis: Long,
    inputState: TvContextMenuInputState,
    onWatch: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRemoveRecentlyWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    val forgeColors = ForgeCinematicColors
    // Keying on whole minutes rebuilds the row model at most once a minute. For example, 125_000
    // ms and 179_999 ms both give key 2.
    val model = remember(channel.name, channel.epg, nowMillis / 60_000L) {
        forgeLiveRowModel(channel = channel, nowMillis = nowMillis)
    }
    val nowLine = model.epg?.let {
        stringResource(R.string.live_now_programme, it.now.title)
    }
    // Becomes null rather than an empty string when there is neither a channel number nor a
    // current programme.
    val subtitle = listOfNotNull(
        channel.number?.let { stringResource(R.string.live_channel_number, it) },
        nowLine,
    ).joinToString(separator = "  ·  ").takeIf { it.isNotEmpty() }

    val actions = forgeLiveMenuActions(
        channel = channel,
        tuned = tuned,
    ).map { action ->
        when (action) {
            ForgeLiveMenuAction.Watch -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_watch),
                onClick = onWatch,
                icon = { tint -> LiveExpandIcon(tint = tint) },
            )
            // Uses the same callback as Watch; only the label, badge and accent differ.
            ForgeLiveMenuAction.Fullscreen -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_fullscreen),
                onClick = onWatch,
                icon = { tint -> LiveExpandIcon(tint = tint) },
                badgeLabel = stringResource(R.string.live_badge_playing),
                accentColor = forgeColors.accent,
            )
            ForgeLiveMenuAction.ToggleFavorite -> ForgeCinematicMenuAction(
                label = if (channel.isFavorite) {
                    stringResource(R.string.live_action_remove_favorite)
                } else {
                    stringResource(R.string.live_action_add_favorite)
                },
                onClick = onToggleFavorite,
                icon = { tint -> ForgeTvHeartIcon(filled = channel.isFavorite, tint = tint, size = 18.dp) },
                badgeLabel = if (channel.isFavorite) {
                    stringResource(R.string.catalog_badge_favorite)
                } else {
                    null
                },
                accentColor = forgeColors.gold,
            )
            ForgeLiveMenuAction.RemoveRecent -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_remove_recent),
                onClick = onRemoveRecentlyWatched,
                icon = { tint -> LiveRemoveIcon(tint = tint) },
            )
        }
    }

    ForgeCinematicActionMenu(
        title = stringResource(R.string.live_actions_title),
        contentTitle = model.name.name,
        contentKey = channel.id,
        contentTag = model.name.quality,
        contentSubtitle = subtitle,
        inputState = inputState,
        onDismiss = onDismiss,
        actions = actions + listOfNotNull(
            forgeCollectionMenuAction(
                item = CollectionItemRef.live(channel.id),
                fallbackTitle = model.name.name,
                fallbackArtworkUrl = channel.logoUrl,
                onOpen = onDismiss,
            ),
        ),
    ) {
        LiveLogo(
            logoUrl = channel.logoUrl,
            title = model.name.name,
            width = 76.dp,
            height = 48.dp,
        )
    }
}

// Makes a TV row clickable with the centre/enter keys and opens its context menu on a long press.
@Composable
fun Modifier.forgeTvRowPressable(
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    longClickLabel: String,
): Modifier {
    var pressState by remember { mutableStateOf(TvCenterPressState()) }
    // The modifiers below are remembered once, so they call these holders to reach the newest
    // callbacks.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)

    // Moves the centre-key press through down, long press and release, firing the row's callbacks.
    fun dispatch(event: TvCenterPressEvent, releasedAfterTimeout: Boolean = false) {
        when (event) {
            TvCenterPressEvent.Down -> pressState = TvCenterPressState(down = true)
            // Key repeats keep arriving while the key is held, so this guard opens the menu only
            // once per hold.
            TvCenterPressEvent.LongDown -> if (!pressState.longPressed) {
                // When the long press is only detected at release, down is cleared so the Up that
                // follows cannot click.
                pressState = TvCenterPressState(down = !releasedAfterTimeout, longPressed = true)
                currentOnLongClick(TvContextMenuInputState.LongPress)
            }
            TvCenterPressEvent.Up -> {
                // A click needs a Down seen by this row. An Up for a press that began elsewhere,
                // such as before focus arrived, does nothing.
                if (pressState.down && !pressState.longPressed) currentOnClick()
                pressState = TvCenterPressState()
            }
            TvCenterPressEvent.Cancel -> pressState = TvCenterPressState()
        }
    }

    val focusModifier = remember {
        Modifier.onFocusChanged { focus ->
            if (!focus.hasFocus) {
                pressState = TvCenterPressState()
            }
        }
    }
    val semanticsModifier = remember(longClickLabel) {
        Modifier.semantics {
            // Gives accessibility services the same long-press path as the remote and reports it
            // as handled.
            onLongClick(label = longClickLabel) {
                currentOnLongClick(TvContextMenuInputState.LongPress)
                true
            }
        }
    }
    val previewKeyModifier = remember {
        Modifier.onPreviewKeyEvent { event ->
            val nativeEvent = event.nativeKeyEvent
            if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                when (nativeEvent.action) {
                    AndroidKeyEvent.ACTION_DOWN -> {
                        val action = if (nativeEvent.repeatCount == 0) {
                            TvCenterPressEvent.Down
                        } else {
                            TvCenterPressEvent.LongDown
                        }
                        dispatch(action)
                    }
                    AndroidKeyEvent.ACTION_UP -> {
                        // Covers devices that send no repeats. If the timeout were 500 ms, a 600
                        // ms hold would still count as a long press.
                        val elapsed = nativeEvent.eventTime - nativeEvent.downTime
                        if (elapsed >= ViewConfiguration.getLongPressTimeout()) {
                            dispatch(TvCenterPressEvent.LongDown, true)
                        }
                        dispatch(TvCenterPressEvent.Up)
                    }
                    else -> {
                        dispatch(TvCenterPressEvent.Cancel)
                    }
                }
                // Consuming every centre/enter event keeps clickable from also reacting and firing
                // a second click.
                true
            } else {
                false
            }
        }
    }
    return this.then(focusModifier)
        .then(semanticsModifier)
        .then(previewKeyModifier)
        .clickable(role = Role.Button, onClick = onClick)
}
