package com.melsazo.app

import android.view.ViewConfiguration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Adds long-press semantics and centre-key handling; without a long-press handler nothing is added.
private fun Modifier.tvCenterItemInput(
    onClick: () -> Unit,
    onLongClick: ((TvContextMenuInputState) -> Unit)?,
    centerPress: MutableState<TvCenterPressState>,
    longClickLabel: String?,
): Modifier {
    // With no long-press handler, the centre key goes to clickable as a plain click.
    if (onLongClick == null) return this
    return this
        .semantics { onLongClick(label = longClickLabel, action = { onLongClick(TvContextMenuInputState.Armed); true }) }
        .onPreviewKeyEvent { event ->
            if (!event.isTvCenterKey()) return@onPreviewKeyEvent false
            val native = event.nativeKeyEvent
            when (native.action) {
                // Only the first ACTION_DOWN is Down; auto-repeated downs while the key is held
                // become LongDown.
                android.view.KeyEvent.ACTION_DOWN -> if (native.repeatCount == 0) {
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Down)
                } else {
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.LongDown)
                }
                android.view.KeyEvent.ACTION_UP -> {
                    // A hold that produced no auto-repeat still counts as a long press: when it
                    // lasted past the system long-press timeout, LongDown is sent before Up.
                    if (native.eventTime - native.downTime >= ViewConfiguration.getLongPressTimeout()) {
                        dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.LongDown)
                    }
                    dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Up)
                }
                else -> dispatch(onClick, onLongClick, centerPress, TvCenterPressEvent.Cancel)
            }
            // Every centre-key event is consumed, so the clickable further down the chain never
            // sees it; clicks then come only from the reducer.
            true
        }
}

private fun dispatch(
    onClick: () -> Unit,
    onLongClick: ((TvContextMenuInputState) -> Unit)?,
    centerPress: MutableState<TvCenterPressState>,
    event: TvCenterPressEvent,
) {
    val result = reduceTvCenterPress(centerPress.value, event)
    // The new state is stored before any callback runs, so a callback sees the updated press
    // state.
    centerPress.value = result.state
    when (result.action) {
        // A key-held long press reports AwaitingOriginRelease, while the accessibility action
        // reports Armed because no key is down.
        TvCenterPressAction.LongClick -> onLongClick?.invoke(TvContextMenuInputState.AwaitingOriginRelease)
        TvCenterPressAction.Click -> onClick()
        TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
    }
}

@Composable
internal fun ForgeTvPosterCard(
    title: String,
    imageUrl: String?,
    year: Int?,
    rating: String?,
    posterBadges: PosterBadgeState = PosterBadgeState(),
    onClick: () -> Unit,
    longClickLabel: String? = stringResource(R.string.cs_movie_actions),
    onLongClick: ((TvContextMenuInputState) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    val centerPress = remember { mutableStateOf(TvCenterPressState()) }
    val focusAndMotionModifier = modifier
        .onFocusChanged {
            focused = it.isFocused
            // Losing focus mid-press drops any half-finished press, so the next press on this card
            // starts from a clean state.
            if (!it.hasFocus) centerPress.value = TvCenterPressState()
        }
        .graphicsLayer {
            // The scale is applied in the graphics layer, so focus changes do not trigger a
            // relayout.
            val scale = if (focused) 1.015f else 1f
            scaleX = scale
            scaleY = scale
        }
        .clip(RoundedCornerShape(ForgeTvShapes.medium))
        .background(ForgeTvColors.surfaceRaised)
        .border(
            width = if (focused) 2.dp else 1.dp,
            color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
            shape = RoundedCornerShape(ForgeTvShapes.medium),
        )
    // The key handler sits before clickable so its preview handler sees centre-key events first.
    Box(
        modifier = focusAndMotionModifier
            .then(Modifier.tvCenterItemInput(onClick, onLongClick, centerPress, longClickLabel))
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(3.dp),
    ) {
        // The same inset is shared by the badges and the text block.
        val contentPadding = 5.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                // 2:3 poster ratio.
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(ForgeTvShapes.small)),
        ) {
            ForgeRemoteImage(
                imageUrl,
                null,
                ContentScale.Crop,
                Modifier.fillMaxSize(),
            )
            ForgeTvPosterStateBadges(
                state = posterBadges,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(contentPadding),
            )
            // For example, year 2020 and rating "7.5" give "2020  ·  ★ 7.5". A blank rating is
            // dropped. With both values missing the string is empty and the row is hidden.
            val metadata = listOfNotNull(
                year?.toString(),
                rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            ).joinToString("  ·  ")
            // Title + year/rating sit on a gradient over the bottom of the image.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, ForgeTvColors.background.copy(alpha = 0.94f)),
                        ),
                    )
                    .padding(start = contentPadding, top = 18.dp, end = contentPadding, bottom = contentPadding),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    text = title,
                    color = ForgeTvColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (metadata.isNotEmpty()) {
                    Text(
                        text = metadata,
                        color = if (rating != null) ForgeTvColors.warning else ForgeTvColors.textMuted,
                        fontSize = 10.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
