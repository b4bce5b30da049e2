package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

private val ForgeBrandOrange = Color(0xFFFF6C00)

@Composable
fun ForgeInlineErrorBanner(
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.card))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.95f))
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically
    ) {
        SignalLostGlyph(Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.loading_inline_error),
            style = ForgeCinematicType.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // A null onRetry drops both the button and its spacer.
        if (onRetry != null) {
            Spacer(Modifier.width(12.dp))
            ForgeCinematicSecondaryButton(
                text = stringResource(R.string.action_retry),
                onClick = onRetry
            )
        }
    }
}

@Composable
private fun SignalLostGlyph(modifier: Modifier) {
    Spacer(
        modifier = modifier.drawBehind {
            val stroke = 2.dp.toPx()
            val cy = size.height / 2f
            drawLine(
                ForgeCinematicColors.text2,
                Offset(0f, cy),
                Offset(size.width * 0.36f, cy),
                strokeWidth = stroke
            )
            // The orange stroke rises to the top at mid-width, and the next one restarts from the
            // bottom, so the vertical jump at 0.5 stays undrawn. On an 18dp glyph the break spans
            // about 6.5dp to 11.5dp across.
            drawLine(
                ForgeBrandOrange,
                Offset(size.width * 0.36f, cy),
                Offset(size.width * 0.5f, size.height * 0.2f),
                strokeWidth = stroke
            )
            drawLine(
                ForgeBrandOrange,
                Offset(size.width * 0.5f, size.height * 0.8f),
                Offset(size.width * 0.64f, cy),
                strokeWidth = stroke
            )
            drawLine(
                ForgeCinematicColors.text2,
                Offset(size.width * 0.64f, cy),
                Offset(size.width, cy),
                strokeWidth = stroke
            )
        }
    )
}

@Composable
private fun EmptyGlyph(modifier: Modifier) {
    Spacer(
        modifier = modifier.drawBehind {
            val cy = size.height / 2f
            drawLine(
                ForgeCinematicColors.lineStrong,
                Offset(0f, cy),
                Offset(size.width, cy),
                strokeWidth = 2.dp.toPx()
            )
            // The background-colored fill is drawn first so it hides the middle of the line,
            // leaving the ring below on a gap; drawing it after the ring would cover the ring.
            drawCircle(
                color = ForgeCinematicColors.bg,
                radius = size.height * 0.22f,
                center = Offset(size.width / 2f, cy)
            )
            drawCircle(
                color = ForgeCinematicColors.text3,
                radius = size.height * 0.22f,
                center = Offset(size.width / 2f, cy),
                style = Stroke(width = 1.5f.dp.toPx())
            )
        }
    )
}
