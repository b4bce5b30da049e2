/*
 * Renders a full-screen TV loading screen: backdrop, ambient, veil, depth and sheen layers sit
 * behind a centred card, with a status astrolabe in the top-right corner. The single composable
 * turns phase, message, ready and total into a label and a detail line, then passes them to
 * AnimatedContent blocks so each change cross-fades. One ambient presence value drives both the
 * card's exit modifier and the status strip's alpha, so the two stay in step. Failure changes the
 * brand mark, the strip's core colour and its accessibility description.
 */
package com.melsazo.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import kotlin.math.roundToInt

/**
 * The strip uses fraction only when total is zero or less. Setting failed and setting phase to
 * "error" each change the visuals on their own, so either can be true without the other.
 */
@Composable
internal fun ForgeTvCinematicLoading(
    phase: String,
    ready: Int,
    total: Int,
    fraction: Float,
    message: String?,
    failed: Boolean
) {
    val label = forgeTvCinematicLabel(phase, message)
    val detail = forgeTvCinematicDetail(phase, ready, total)
    // This is resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda below.
    val errorLabel = stringResource(R.string.cinematic_failed)
    Box(Modifier.fillMaxSize().background(ForgeCinematicColors.backgroundBrush)) {
        ForgeCinematicBackdrop(phase)
        val ambientPresence = rememberForgeAmbientPresence(phase, inputDriven = false)
        ForgeAmbientField(phase, ambientPresence)
        ForgeAmbientVeil(phase)
        ForgeBottomDepthField(phase)
        // A zIndex of 2f draws the sheen above siblings at the default zIndex of 0, whatever their
        // declaration order, so it overlays the astrolabe and the card.
        ForgeTransitionSheen(phase, Modifier.zIndex(2f))
        ForgeStatusAstrolabe(
            ready,
            total,
            fraction,
            failed,
            Modifier.align(Alignment.TopEnd).padding(end = 42.dp, top = 42.dp)
        )
        // Modifier order matters here. forgeSurface comes before padding, so the surface covers
        // the padding. The width of 520.dp then applies inside that padding, which makes the card
        // 616.dp wide in total (520 + 2 × 48).
        Box(
            Modifier
                .align(Alignment.Center)
                .forgeArtGraduatedExit(ambientPresence)
                .forgeSurface(model = ForgeSurface.Media, radius = 30.dp, strong = false, elevation = 22.dp, diagonalSheen = false)
                .padding(horizontal = 48.dp, vertical = 42.dp)
                .width(520.dp)
        ) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The "error" phase swaps the animated mark for a smaller static vector at reduced
                // alpha. Every other phase still passes failed to ForgeBrandMark.
                AnimatedContent(targetState = phase, transitionSpec = { (fadeIn(tween(120)) + scaleIn(initialScale = 0.96f, animationSpec = tween(180)))
                    .togetherWith(fadeOut(tween(100)) + scaleOut(targetScale = 1.03f, animationSpec = tween(140))) }, label = "brand-shell") { loadingPhase ->
                    if (loadingPhase == "error")
                        Image(ForgeBrandMarkVector, stringResource(R.string.cinematic_failed), Modifier.size(58.dp, 44.dp), alpha = 0.82f)
                    else
                        ForgeBrandMark(loadingPhase, failed, Modifier.size(86.dp, 68.dp))
                }
                Spacer(Modifier.height(18.dp))
                // The fixed 46.dp slot keeps the title row's height constant while the old and new
                // labels slide, so the rows below do not jump. The incoming text enters a quarter
                // of its height from below and the outgoing text leaves upward.
                Box(modifier = Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.Center) {
                    AnimatedContent(targetState = label, transitionSpec = { (fadeIn(tween(120)) + slideInVertically { it / 4 })
                        .togetherWith(fadeOut(tween(80)) + slideOutVertically { -it / 4 }) }, label = "title") { Text(it, style = ForgeCinematicType.heading, color = ForgeCinematicColors.textPrimary, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }
                }
                Spacer(Modifier.height(ForgeCinematicSpacing.s8))
                // The detail line uses a shorter slide, a sixth of its height, and quicker tweens
                // than the title.
                AnimatedContent(targetState = detail, transitionSpec = { (fadeIn(tween(100)) + slideInVertically { it / 6 })
                    .togetherWith(fadeOut(tween(70)) + slideOutVertically { -it / 6 }) }, label = "detail") { Text(it, style = ForgeCinematicType.body, color = ForgeCinematicColors.textSecondary, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1) }
                Spacer(Modifier.height(ForgeCinematicSpacing.s14))
                // With a positive total the trailing text shows counts such as 3/8. Otherwise it
                // shows a clamped percentage: a fraction of 0.456 gives 46%, and 1.7 is clamped to
                // 1, giving 100%. The accessible description prefers message, then the error label
                // when failed, and falls back to label.
                ForgeCommandStatusStrip(
                    phaseKey = phase,
                    phaseText = label,
                    trailingText = if (total > 0) "$ready/$total" else "${(fraction.coerceIn(0f, 1f) * 100).roundToInt()}%",
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer { alpha = ambientPresence }
                        .height(38.dp)
                        .clip(CircleShape)
                        .background(ForgeCinematicColors.atmosphereLow)
                        .semantics { contentDescription = message ?: if (failed) errorLabel else label }
                        .padding(horizontal = 14.dp),
                    textColor = ForgeCinematicColors.textTertiary,
                    coreColor = if (failed) ForgeCinematicColors.error else ForgeCinematicColors.focusRim,
                    dotSize = 8.dp,
                    textStyle = ForgeCinematicType.micro.copy(letterSpacing = 1.4.sp),
                    trailingStyle = ForgeCinematicType.micro,
                    trailingColor = ForgeCinematicColors.textQuaternary
                )
            }
        }
        // The corner counter needs ready above zero as well. With ready at 0 and total at 5, the
        // strip shows 0/5 but this text is hidden.
        if (ready > 0 && total > 0) Text("$ready/$total", modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp), style = ForgeCinematicType.micro, color = ForgeCinematicColors.textTertiary)
    }
}
