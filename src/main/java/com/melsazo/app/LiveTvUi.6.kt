package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onLongClick
import com.melsazo.app.shared.presentation.live.LiveChannelRow

private fun readChannelRowFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeChannelRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCenterPressState(state: MutableState<TvCenterPressState>): TvCenterPressState = state.value

private fun dispatchCenterPress(
    onClick: () -> Unit,
    onLongPress: (TvContextMenuInputState) -> Unit,
    centerState: MutableState<TvCenterPressState>,
    event: TvCenterPressEvent
) {
    // The new state is stored before any callback runs, so an event raised from inside onClick or
    // onLongPress reduces from the updated state.
    val transition = reduceTvCenterPress(readCenterPressState(centerState), event)
    writeCenterPressState(centerState, transition.state)
    when (transition.action) {
        TvCenterPressAction.Click  -> onClick()
        // A key long-press opens the menu in AwaitingOriginRelease, not Armed as the accessibility
        // path does.
        TvCenterPressAction.LongClick           -> onLongPress(TvContextMenuInputState.AwaitingOriginRelease)
        // The release ending a long press never fires onClick.
        TvCenterPressAction.LongClickReleased -> Unit
        TvCenterPressAction.None            -> Unit
    }
}

private fun semanticsLongClick(
    label: String,
    onLongPress: (TvContextMenuInputState) -> Unit
): SemanticsPropertyReceiver.() -> Unit = {
    // An accessibility long-click opens the menu already armed.
    onLongClick(label = label) {
        onLongPress(TvContextMenuInputState.Armed)
        // Returning true reports the accessibility action as handled.
        true
    }
}

@Composable
private fun LiveChannelContextMenu(
    channel: LiveChannelRow,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onRemoveRecentlyWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    val actions = liveChannelContextActions(channel)
    // The favourite entry is always added first, so the menu never has zero actions.
    val menuActions = buildList {
        add(
            ForgeTvContextMenuAction(
                label = stringResource(actions.favoriteLabelRes),
                onClick = onToggleFavorite,
                icon = {
                    ForgeTvHeartIcon(
                        filled = channel.isFavorite,
                        tint = if (channel.isFavorite) ForgeTvColors.Favorite else ForgeTvColors.TextPrimary
                    )
                }
            )
        )
        if (actions.showRemoveRecentlyWatched) {
            add(
                ForgeTvContextMenuAction(
                    label = stringResource(R.string.cs_remove_recent),
                    onClick = onRemoveRecentlyWatched,
                    icon = {
                        ForgeTvCloseIcon(tint = ForgeTvColors.TextPrimary)
                    }
                )
            )
        }
    }
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_channel_actions).uppercase(),
        subtitle = channel.name,
        targetKey = channel.id,
        inputState = inputState,
        onDismiss = onDismiss,
        actions = menuActions
    )
}
