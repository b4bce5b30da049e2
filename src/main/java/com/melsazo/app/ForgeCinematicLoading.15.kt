package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

private val ForgeBrandOrange = Color(0xFFFF6C00)

/**
 * Full-screen loading state: dimmed backdrop, then a centered column with logo, a one-line
 * message, an indeterminate signal line and at most one action button.
 */
@Composable
fun ForgeLoadingSignature(
    message: String,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    reclaimSafeArea: Boolean = false,
) {
    Box(modifier = modifier) {
        // Dimmed backdrop with a centered vignette and two faint side glows.
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .then(if (reclaimSafeArea) Modifier.forgeSkeletonReclaimSafeArea() else Modifier)
                .fillMaxSize()
                .drawWithCache {
                    // drawWithCache builds these brushes once and rebuilds them only when the size
                    // or read state changes, not on every frame.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val radialGlow = Brush.radialGradient(
                        colors = listOf(ForgeCinematicColors.bg0.copy(alpha = 0.32999998f), Color.Transparent),
                        center = center,
                        radius = size.minDimension * 0.62f,
                    )
                    // On a 1920x1080 surface, minDimension is 1080, so each side glow has radius
                    // 594 and sits about 327 px left or right of center; the vignette radius is
                    // about 670.
                    val glowRadius = size.minDimension * 0.55f
                    val leftGlow = Brush.radialGradient(
                        colors = listOf(ForgeCinematicColors.accent.copy(alpha = 0.07f), Color.Transparent),
                        center = Offset(center.x - glowRadius * 0.55f, center.y),
                        radius = glowRadius,
                    )
                    val rightGlow = Brush.radialGradient(
                        colors = listOf(ForgeBrandOrange.copy(alpha = 0.05f), Color.Transparent),
                        center = Offset(center.x + glowRadius * 0.55f, center.y),
                        radius = glowRadius,
                    )
                    // The dim fill goes first so the vignette and glows blend on top of it.
                    onDrawBehind {
                        drawRect(ForgeCinematicColors.bg0.copy(alpha = 0.55f))
                        drawRect(radialGlow)
                        drawRect(leftGlow)
                        drawRect(rightGlow)
                    }
                }
        )

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = ForgeCinematicSpacing.safeHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ForgeBrandLogo(null, Modifier.size(210.dp, 61.dp))
            Spacer(modifier = Modifier.height(26.dp))
            // A fixed height with a single ellipsized line keeps the layout steady whatever the
            // message length; clearAndSetSemantics removes the message text from accessibility
            // semantics.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .widthIn(max = 440.dp)
                    .clearAndSetSemantics {},
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message,
                    style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text1),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            ForgeSignalLine(
                progress = ForgeLoadProgress.Indeterminate,
                modifier = Modifier.width(220.dp),
                strokeWidth = 3.dp,
            )
            Spacer(modifier = Modifier.height(30.dp))
            // The fixed 44dp height keeps the space reserved even when no button is shown, so the
            // content above does not move.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .widthIn(min = 168.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The !! calls below rely on Cancel being returned only when onCancel is non-null
                // and Back only when onBack is non-null; null means no button is shown.
                when (forgeSignatureAction(onCancel != null, onBack != null)) {
                    ForgeSignatureAction.Cancel -> ForgeSignatureActionButton(
                        label = stringResource(R.string.action_cancel),
                        onClick = onCancel!!,
                    )
                    ForgeSignatureAction.Back -> ForgeSignatureActionButton(
                        label = stringResource(R.string.action_back),
                        onClick = onBack!!,
                    )
                    null -> Unit
                }
            }
        }
    }
}
