package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.size.Size
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

@Composable
private fun QualityTag(text: String, onFocus: Boolean) {
    val c = if (onFocus) TextSecondaryOnFocus else ForgeCinematicColors.text2
    Text(
        text,
        style = ForgeCinematicType.tag.copy(fontSize = 9.sp, lineHeight = 11.sp, color = c),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(ForgeCinematicSpacing.s4))
            .border(1.dp, c.copy(alpha = 0.45f), RoundedCornerShape(ForgeCinematicSpacing.s4))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
fun LiveLogo(url: String?, name: String, width: Dp, height: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Keyed on url so a new logo url starts unloaded and shows initials again until that image
    // succeeds.
    var loaded by remember(url) { mutableStateOf(false) }
    // Keyed on url and size so Coil decodes at the drawn pixel size; 48.dp at density 2.0 asks for
    // 96 px rather than the full source image.
    val request = remember(url, width, height) {
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(density.roundToPx(width), density.roundToPx(height)))
            .build()
    }
    ForgeCinematicLogoPlate(
        name,
        modifier,
        width,
        height,
        if (url != null) {
            {
                // Initials stay visible until the logo has loaded successfully.
                if (!loaded) {
                    Text(
                        forgeLogoInitials(name),
                        maxLines = 1,
                        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
                    )
                }
                AsyncImage(
                    request,
                    null,
                    modifier = Modifier.fillMaxSize().padding(3.dp),
                    onState = { state -> loaded = state is AsyncImagePainter.State.Success },
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            // With no url the plate gets no content slot at all.
            null
        },
    )
}

@Composable
private fun LiveEmpty(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.live_empty_title), style = ForgeCinematicType.titleM)
        Text(text, style = ForgeCinematicType.caption)
    }
}

@Composable
private fun liveEmptyText(loaded: LiveCatalogScreen.Loaded, query: String): String = when {
    // A non-blank search wins over the selected category, so a search inside Favorites or Recent
    // still gets the search message; whitespace-only counts as no search.
    query.isNotBlank() -> stringResource(R.string.live_empty_search)
    forgeLiveVirtualOf(loaded.selectedCategoryId) == ForgeLiveVirtual.Favorites -> stringResource(R.string.live_empty_favorites)
    forgeLiveVirtualOf(loaded.selectedCategoryId) == ForgeLiveVirtual.Recent -> stringResource(R.string.live_empty_recent)
    else -> stringResource(R.string.live_empty_category)
}
