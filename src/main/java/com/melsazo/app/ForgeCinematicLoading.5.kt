package com.melsazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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

@Composable
fun ForgeSignalRegionLoading(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
) {
    // Title and message are announced together as one polite live region.
    val semanticDescription = listOfNotNull(title, message).joinToString(". ")
    Box(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the child Text semantics, so screen readers hear only
                // this combined string, e.g. "Loading. Fetching channels", or just the title when
                // message is null.
                contentDescription = semanticDescription
                // Polite waits for current speech to finish rather than interrupting it when the
                // text changes.
                liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.Center,
    ) {
        ForgeDelayedReveal {
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    title,
                    style = ForgeCinematicType.titleL,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (message != null) {
                    // The gap sits inside the null check so a title-only layout has no stray 6dp
                    // space.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        message,
                        style = ForgeCinematicType.body,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Gives the indeterminate line a fixed 160dp width, narrower than the 480dp text
                // cap.
                Box(Modifier.width(160.dp)) {
                    ForgeSignalLine(ForgeLoadProgress.Indeterminate)
                }
            }
        }
    }
}
