/*
 * Draws two placeholder states for the home screen: a loading layout of skeleton blocks shaped
 * like a hero image above a row of cards, and an error banner that shows a failure message beside
 * a Retry button. Both composables are stateless. The banner only forwards taps to the onRetry
 * callback its caller supplies, so reloading is left to the caller. Each sets a semantics content
 * description so accessibility services announce the state rather than the bare placeholder
 * shapes.
 */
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
private val ContinueArtHeight = 99.dp
private val ChannelCardWidth = 160.dp

@Composable
private fun HomeScreenSkeleton(
    aspectRatio: HomeHeroAspectRatio = HomeHeroAspectRatio.Wide,
) {
    // The top and bottom padding reserve room for the header and footer, so the skeleton sits in
    // the content area between them; only the start edge gets HomeEdgePadding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = headerHeight, bottom = footerHeight, start = HomeEdgePadding)
            .semantics { contentDescription = "Loading catalog" },
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // The hero placeholder's width is a fraction of the column, and its height follows from
        // the width-to-height ratio: for example, a 0.5 fraction with a 16/9 ratio on a 1,600 dp
        // column gives an 800 by 450 dp block.
        CinematicSkeleton(
            modifier = Modifier
                .fillMaxWidth(aspectRatio.widthFraction)
                .aspectRatio(aspectRatio.ratio),
            shape = ForgeCinematicShapes.card,
        )
        HomeDeliverySection(title = "Loading…") {
            Row(horizontalArrangement = Arrangement.spacedBy(CarouselSpacing)) {
                // A fixed count of four placeholder cards stands in for the carousel, spaced like
                // a real carousel row.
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
            // The weight makes the message take the row's leftover width, which keeps the Retry
            // button at its natural size at the end of the row.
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
