package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter

// Channel logo tile: a bordered box with a fallback label and an optional logo.
@Composable
fun ForgeLiveTvChannelIdentityTile(
    logoUrl: String?,
    fallbackText: String,
    fallbackFontSize: TextUnit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp)
) {
    // Keyed on logoUrl so a changed URL resets to false, bringing the label back until the new
    // logo has loaded.
    var hasLogo by remember(logoUrl) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(shape)
            .background(ForgeTvColors.Background, shape)
            .border(1.dp, ForgeTvColors.BorderStrong, shape),
        contentAlignment = Alignment.Center
    ) {
        // The label drawn beneath the image covers a null URL, a load in progress and a failed
        // load.
        if (!hasLogo) {
            Text(
                text = fallbackText,
                color = ForgeTvColors.Accent,
                fontSize = fallbackFontSize,
                fontWeight = FontWeight.Bold
            )
        }
        if (logoUrl != null) {
            // onState sets hasLogo true only on Success; loading, error and empty states set it
            // false, so a failed load shows the label again.
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(3.dp),
                onState = { state ->
                    hasLogo = state is AsyncImagePainter.State.Success
                },
                contentScale = ContentScale.Fit
            )
        }
    }
}
