/*
 * Draws one continue-watching card at a fixed width, with a thumbnail above the title. The
 * thumbnail's progress bar comes from the item's position and duration. The display title is
 * derived once for each title value and is used both as the visible text and as the thumbnail's
 * content description.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeShortcut
import com.melsazo.app.shared.presentation.home.HomeState

/**
 * Fixed card width, so a long title wraps or ellipsizes instead of widening the card.
 */
private val ContinueCardWidth = 176.dp

@Composable
private fun ContinueCard(
    item: HomeContinueWatchingItem,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on item.title, so forgeVodDisplayTitle runs again only when the title changes, not on
    // every recomposition.
    val title = remember(item.title) { forgeVodDisplayTitle(item.title) }
    // The width is chained onto the caller's modifier, so the caller's own modifiers still apply.
    ForgeCinematicCard(
        onClick = onClick,
        modifier = modifier.width(ContinueCardWidth),
    ) {
        Column {
            ForgeContinueWatchingThumbnail(
                artwork = item.artwork,
                progressFraction = continueWatchingProgressFraction(
                    item.position,
                    item.duration,
                ),
                kindLabel = null,
                contentDescription = title,
                compactTextureBackdrop = true,
            )
            Box(
                modifier = Modifier.padding(
                    horizontal = ForgeCinematicSpacing.s12,
                    vertical = ForgeCinematicSpacing.s10,
                ),
            ) {
                // Capping the title at two lines with an ellipsis keeps each card's text area
                // bounded in height.
                Text(
                    text = title,
                    style = ForgeCinematicTypography.CardTitle,
                    color = ForgeCinematicColors.PrimaryText,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
