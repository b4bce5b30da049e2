/*
 * Renders a full-screen TV status view for a movie or series details page, either while it loads
 * or after a failure. A back button is pinned top-left, and a centered row holds a poster next to
 * a raised card showing the kind label, title, optional episode label, message and optional retry
 * button. On first show, and whenever the title or the presence of a retry callback changes, focus
 * moves to Retry if it exists and to Back otherwise. The poster draws a vector icon underneath an
 * async image whose transparent placeholder, error and fallback painters leave that icon visible
 * until a real image covers it.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade

@Composable
fun ForgeTvDetailsStatus(
    kind: ForgeDetailsKind,
    title: String,
    posterUrl: String?,
    message: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    episodeLabel: String? = null,
    loading: Boolean = true,
    onRetry: (() -> Unit)? = null
) {
    // Remembered so the same requesters survive recomposition; retryFocus is attached only when
    // onRetry is non-null, which is the same condition used below to pick the focus target.
    val retryFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // Wait one frame so the focus targets are attached before requesting focus.
    LaunchedEffect(title, onRetry != null) { withFrameNanos {}; (if (onRetry != null) retryFocus else backFocus).requestFocus() }
    // The solid fill is painted first and the radial accent glow (42% alpha, 620 px radius, fading
    // to transparent) over it; padding comes after both so the backgrounds still cover the whole
    // screen.
    Box(modifier.fillMaxSize().background(ForgeTvColors.background).background(Brush.radialGradient(listOf(ForgeTvColors.accentSoft.copy(alpha = .42f), Color.Transparent), radius = 620f)).padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = ForgeTvSpacing.screenVertical)) {
        ForgeTvBackButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).focusRequester(backFocus))
        // The row takes 72% of the available width but never more than 690dp.
        Row(Modifier.align(Alignment.Center).fillMaxWidth(.72f).requiredWidthIn(max = 690.dp), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 2:3 aspect ratio at 142dp wide makes the poster 213dp tall.
            ForgeDetailsPoster(kind, title, posterUrl, Modifier.width(142.dp).aspectRatio(2f / 3f))
            // Clip precedes the background so the fill follows the rounded corners, and padding
            // comes last so content sits inside the border.
            Column(Modifier.weight(1f).clip(RoundedCornerShape(ForgeTvShapes.large)).background(ForgeTvColors.surfaceRaised.copy(alpha = .94f)).border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.large)).padding(horizontal = 26.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Every kind other than Movie is labelled SERIES.
                Text(if (kind == ForgeDetailsKind.Movie) "MOVIE" else "SERIES", style = ForgeTvTypography.eyebrow)
                Text(title, style = ForgeTvTypography.detailTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                episodeLabel?.let { Text(it, color = ForgeTvColors.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (loading) CircularProgressIndicator(color = ForgeTvColors.accent, modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
                    // The colour signals state: secondary while loading, danger once loading is
                    // false.
                    Text(message, color = if (loading) ForgeTvColors.textSecondary else ForgeTvColors.danger, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (loading) Text(if (kind == ForgeDetailsKind.Movie) "Preparing the feature presentation…" else "Loading the next chapter…", color = ForgeTvColors.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                onRetry?.let { ForgeTvButton("Retry", it, Modifier.focusRequester(retryFocus).fillMaxWidth(), leadingContent = { Text("↻") }) }
            }
        }
    }
}

@Composable
private fun ForgeDetailsPoster(kind: ForgeDetailsKind, title: String, posterUrl: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Rebuilt only when the context or URL changes; a null URL yields a null model, so AsyncImage
    // draws its transparent fallback.
    val request = remember(context, posterUrl) { posterUrl?.let { ImageRequest.Builder(context).data(it).crossfade(140).build() } }
    Box(modifier.clip(RoundedCornerShape(ForgeTvShapes.large)).background(ForgeTvColors.surfaceElevated).border(1.dp, ForgeTvColors.borderStrong, RoundedCornerShape(ForgeTvShapes.large)), contentAlignment = Alignment.Center) {
        // Declared before the image, so it sits beneath it in the Box.
        ForgeDetailsPlaceholder(kind, Modifier.size(52.dp))
        AsyncImage(model = request, contentDescription = "Poster for $title", modifier = Modifier.fillMaxSize(), placeholder = ColorPainter(Color.Transparent), error = ColorPainter(Color.Transparent), fallback = ColorPainter(Color.Transparent), contentScale = ContentScale.Crop)
    }
}

@Composable
private fun ForgeDetailsPlaceholder(kind: ForgeDetailsKind, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The stroke is 6.5% of the smaller side, about 3.4dp at the 52dp size used above.
        val color = ForgeTvColors.textMuted; val stroke = Stroke(width = size.minDimension * .065f, cap = StrokeCap.Round)
        if (kind == ForgeDetailsKind.Movie) {
            drawRoundRect(color, style = stroke)
            val hole = size.minDimension * .045f
            // Six sprocket holes are drawn: at 22%, 50% and 78% of the width, each on a top row at
            // 18% and a bottom row at 82% of the height.
            listOf(.22f, .5f, .78f).forEach { ratio -> drawCircle(color, hole, Offset(size.width * ratio, size.height * .18f)); drawCircle(color, hole, Offset(size.width * ratio, size.height * .82f)) }
        } else {
            // Two gaps of 10% of the width leave three equal panels; at 52dp the gap is 5.2dp,
            // each panel about 13.9dp, and the panels start at 0, 19.1 and 38.2dp, so the last
            // ends flush at 52dp.
            val gap = size.width * .1f; val width = (size.width - gap * 2f) / 3f
            repeat(3) { index -> drawRoundRect(color, Offset(index * (width + gap), 0f), Size(width, size.height), style = stroke) }
        }
    }
}
