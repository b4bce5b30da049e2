package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

@Composable
private fun ChannelCardContent(name: String, item: HomeRecentLiveItem) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ForgeCinematicLogoPlate(
            label = name,
            logo = item.logoUrl?.let { logoUrl ->
                {
                    // The image size matches the 44x30 plate.
                    CinematicImage(
                        imageUrl = logoUrl,
                        width = 44.dp,
                        height = 30.dp,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(3.dp),
                    )
                }
            },
            width = 44.dp,
            height = 30.dp,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = name,
                style = ForgeCinematicType.label.copy(color = Color.Unspecified),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The number caption is left out when the channel has no number.
            item.channelNumber?.let { number ->
                Text(
                    text = stringResource(R.string.home_cinematic_channel_number, number.toInt()),
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
    }
}
