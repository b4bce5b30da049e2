package com.melsazo.app

import android.view.KeyEvent
import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun ForgeTvCategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    statusColor: Color? = null,
    longClickLabel: String = stringResource(R.string.cs_category_actions),
    onLongClick: ((TvContextMenuInputState) -> Unit)? = null,
) {
    var focused by remember { mutableStateOf(false) }
    var centerPressState by remember { mutableStateOf(TvCenterPressState()) }
    // Feeds a center-key event into the press reducer and runs the resulting action.
    fun dispatchCenterPress(event: TvCenterPressEvent) {
        val result = reduceTvCenterPress(centerPressState, event)
        centerPressState = result.state
        when (result.action) {
            TvCenterPressAction.Click -> onClick()
            TvCenterPressAction.LongClick -> onLongClick?.invoke(TvContextMenuInputState.AwaitingOriginRelease)
            // A release after a long click and no-op results trigger nothing.
            TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
        }
    }
    // A status color replaces the theme fill, drawn more opaque when selected.
    val containerColor = statusColor?.copy(alpha = if (selected) 0.22f else 0.13f)
        ?: if (selected) ForgeTvColors.accentSoft else ForgeTvColors.surfaceRaised
    Box(
        modifier = modifier
            .onFocusChanged {
                focused = it.isFocused
                // A press that was in progress when focus left is discarded, so it cannot finish
                // on a later key event.
                if (!it.hasFocus) centerPressState = TvCenterPressState()
            }
            .graphicsLayer {
                scaleX = if (focused) 1.015f else 1f
                scaleY = if (focused) 1.015f else 1f
            }
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(containerColor)
            .border(
                if (focused) 2.dp else 1.dp,
                when {
                    // Focus outranks the status color, which outranks selection.
                    focused -> ForgeTvColors.accent
                    statusColor != null -> statusColor.copy(alpha = 0.78f)
                    selected -> ForgeTvColors.accentStrong
                    else -> ForgeTvColors.border
                },
                RoundedCornerShape(ForgeTvShapes.small),
            )
            .then(
                if (onLongClick == null) Modifier
                else Modifier
                    .semantics {
                    onLongClick(longClickLabel) {
                        // The accessibility action has no held key behind it, so it passes Armed
                        // rather than the state the key path uses.
                        onLongClick.invoke(TvContextMenuInputState.Armed)
                        true
                    }
                }
                    .onPreviewKeyEvent { event ->
                        if (!isTvCenterKey(event)) return@onPreviewKeyEvent false
                        val keyEvent = event.nativeKeyEvent
                        when (keyEvent.action) {
                            KeyEvent.ACTION_DOWN -> {
                                // Repeat count 0 is the first down event. Later repeats arrive
                                // while the key stays held and count as a long press.
                                if (keyEvent.repeatCount == 0) dispatchCenterPress(TvCenterPressEvent.Down)
                                else dispatchCenterPress(TvCenterPressEvent.LongDown)
                            }
                            KeyEvent.ACTION_UP -> {
                                // A long press is still recognized when no repeat events arrived:
                                // if the key was held at least the long-press timeout, LongDown is
                                // sent before Up. For example, with a 500 ms timeout, a 600 ms
                                // hold yields LongDown then Up.
                                if ((keyEvent.eventTime - keyEvent.downTime) >= ViewConfiguration.getLongPressTimeout()) {
                                    dispatchCenterPress(TvCenterPressEvent.LongDown)
                                }
                                dispatchCenterPress(TvCenterPressEvent.Up)
                            }
                            else -> dispatchCenterPress(TvCenterPressEvent.Cancel)
                        }
                        // Every center-key event is consumed here, so the clickable below never
                        // sees it. Clicks from the center key come only from the reducer.
                        true
                    },
            )
            .clickable(onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = statusColor ?: ForgeTvColors.textPrimary,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
