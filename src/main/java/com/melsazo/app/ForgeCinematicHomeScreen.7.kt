package com.melsazo.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

private val ContinueCardWidth = 176.dp
/**
 * 99 dp is 176 × 9 / 16, so the art area is 16:9 at the card width.
 */
private val ContinueArtHeight = 99.dp
private val ChannelCardWidth = 160.dp

@Composable
private fun ContinueCard(
    item: HomeContinueWatchingItem,
    onClick: () -> Unit,
) {
    // Keyed on the title, so the display name is worked out again only when the title changes; the
    // initials and the label share it.
    val brandLabel = remember(item.title) { forgeLiveDisplayName(item.title) }
    ForgeCinematicCard(
        onClick = onClick,
        modifier = Modifier.width(ContinueCardWidth),
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ContinueArtHeight)
                    .background(ForgeCinematicColors.surface2),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = forgeLogoInitials(brandLabel),
                    style = ForgeCinematicType.titleL.copy(color = ForgeCinematicColors.text3),
                    maxLines = 1,
                )
                // The Box draws later children on top, so the image covers the initials, which
                // show only where the image draws nothing.
                CinematicImage(
                    imageUrl = item.imageUrl,
                    widthDp = ContinueCardWidth,
                    heightDp = ContinueArtHeight,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            val fraction = item.progressFraction
            // The 3 dp spacer matches the progress bar height, so cards with and without progress
            // keep the same height and line up in a row.
            if (fraction != null) {
                ForgeCinematicProgressBar(
                    fraction = fraction,
                    modifier = Modifier.fillMaxWidth(),
                    height = 3.dp,
                )
            } else {
                Spacer(modifier = Modifier.fillMaxWidth().height(3.dp))
            }
            // With an unspecified style colour and no color argument, the label takes the content
            // colour provided around it.
            Text(
                text = brandLabel,
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun ChannelCard(
    item: HomeRecentLiveItem,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val brandLabel = remember(item.title) { forgeLiveDisplayName(item.title) }
    ForgeCinematicCard(
        onClick = onClick,
        modifier = modifier.width(ChannelCardWidth),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(ForgeCinematicColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = forgeLogoInitials(brandLabel),
                style = ForgeCinematicType.titleL,
                color = ForgeCinematicColors.text3,
            )
            // Fit rather than Crop keeps the whole channel logo inside the 64 dp slot.
            CinematicImage(
                imageUrl = item.imageUrl,
                widthDp = ChannelCardWidth,
                heightDp = 64.dp,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(
            text = brandLabel,
            style = ForgeCinematicType.label.copy(color = Color.Unspecified),
            color = ForgeCinematicColors.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        )
    }
}

@Composable
private fun HomeScreenSkeleton(
    aspectRatio: HomeHeroAspectRatio = HomeHeroAspectRatio.Wide,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = headerHeight, bottom = footerHeight, start = HomeEdgePadding)
            .semantics { contentDescription = "Loading catalog" },
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // Sized from the same hero aspect ratio setting, so the layout keeps its proportions when
        // the real hero replaces it.
        CinematicSkeleton(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxWidth(aspectRatio.widthFraction)
                .aspectRatio(aspectRatio.ratio),
            shape = ForgeCinematicShapes.card,
        )
        HomeDeliverySection(title = "Loading…") {
            Row(horizontalArrangement = Arrangement.spacedBy(CarouselSpacing)) {
                // Four placeholders at continue-card width stand in for the first visible cards.
                repeat(4) {
                    CinematicSkeleton(
                        modifier = Modifier
                            .width(ContinueCardWidth)
                            .height(137.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun HomeLoadErrorBanner(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        shape = ForgeCinematicShapes.chip,
        color = ForgeCinematicColors.badRed.copy(alpha = 0.18f),
        border = BorderStroke(1.dp, ForgeCinematicColors.badRed.copy(alpha = 0.35f)),
        modifier = modifier.semantics { contentDescription = "Home load error. $message" },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Could not load catalog: $message",
                style = ForgeCinematicType.caption.copy(color = Color.Unspecified),
                color = ForgeCinematicColors.text,
                modifier = Modifier.weight(1f),
            )
            ForgeCinematicButton(
                text = "Retry",
                onClick = onRetry,
                variant = ForgeButtonVariant.Secondary,
            )
        }
    }
}
