package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

// Status pill shown while content refreshes: a label over an indeterminate progress line,
// announced politely to accessibility services.
@Composable
fun ForgeRefreshPill(modifier: Modifier = Modifier) {
    val description = stringResource(R.string.loading_refreshing)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clearAndSetSemantics {
                // Clearing child semantics keeps the label Text from being read as a second node,
                // so the pill is announced once, using the same string that is shown.
                contentDescription = description
                // Polite makes accessibility services announce the refresh without interrupting
                // whatever they are currently reading.
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = description,
            style = ForgeCinematicType.label,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The column is as wide as the wider of the label and this 64 dp line, and
        // CenterHorizontally centres the narrower one.
        ForgeSignalLine(
            progress = ForgeLoadProgress.Indeterminate,
            modifier = Modifier.width(64.dp),
        )
    }
}

// Status pill telling that only part of the content loaded, marked with a gold dot.
@Composable
fun ForgePartialNotice(modifier: Modifier = Modifier) {
    val description = stringResource(R.string.loading_partial)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clearAndSetSemantics {
                // This pill has no live region, so it is not announced when it appears, only when
                // accessibility focus reaches it.
                contentDescription = description
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // drawCircle with no radius fills the 6 dp box, giving a dot 6 dp wide.
        Spacer(
            modifier = Modifier
                .size(6.dp)
                .drawBehind { drawCircle(ForgeCinematicColors.gold) },
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = description,
            style = ForgeCinematicType.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
