package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

private val ForgeSplashLogoWidth = 210.dp
private val ForgeSplashLogoHeight = 61.dp

@Composable
fun ForgeCinematicBrandLoading(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
) {
    // Null message is dropped, so "Loading" with "Fetching channels" reads "Loading. Fetching
    // channels", and a title alone gets no trailing period.
    val announcement = listOfNotNull(title, message).joinToString(". ")
    ForgeCinematicBrandStage(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = announcement
            liveRegion = LiveRegionMode.Polite
        },
    ) {
        ForgeBrandLogo(null, Modifier
            .align(Alignment.Center)
            .size(width = ForgeSplashLogoWidth, height = ForgeSplashLogoHeight))
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(top = ForgeSplashLogoHeight + 44.dp)
                .widthIn(max = 520.dp)
                .padding(horizontal = ForgeCinematicSpacing.safeHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed width bounds the indeterminate line, which otherwise has no width.
            Box(
                modifier = Modifier.width(132.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                ForgeSignalLine(progress = ForgeLoadProgress.Indeterminate)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                text = title,
                style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text2),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The 4dp gap exists only when a message follows.
            message?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = it,
                    style = ForgeCinematicType.caption,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
