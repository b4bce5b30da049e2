package com.melsazo.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgChannelUi
import com.melsazo.app.shared.presentation.live.LiveChannelRow

private val RowHeight = 42.dp
private val RowLogoW = 44.dp
private val RowLogoH = 28.dp

private val PanelFade = 160.dp

private val TextOnFocus2 = Color(0xFF3A4654)
private val LiveOnFocus = Color(0xFFC62F3A)
private val AccentOnFocus = Color(0xFF0B7A8E)
private val GoldOnFocus = Color(0xFF8C6418)

/**
 * Zap explorer: the channel list panel that slides in from the left side of the screen,
 * sized from the available width and driven through [state] and [onAction].
 *
 * @param tunedChannel the channel currently tuned; null by default.
 * @param requestedChannel the channel tuning is moving to; null by default.
 * @param lookupEpg batch EPG lookup by channel ids.
 * @param nowMillis the current time in milliseconds.
 */
@Composable
fun ForgeZapExplorer(
    visible: Boolean,
    state: ZapExplorerState,
    nowMillis: Long,
    onAction: (ZapExplorerAction) -> Unit,
    modifier: Modifier = Modifier,
    tunedChannel: LiveChannelRow? = null,
    requestedChannel: LiveChannelRow? = null,
    lookupEpg: (suspend (List<LiveChannelId>) -> Map<LiveChannelId, LiveEpgChannelUi>)? = null,
    authorizationEpoch: Int = 0,
) {
    // Slide and fade share this one duration on both enter and exit, so the two effects start and
    // finish together.
    val motionMs = forgeMotionMs(240)

    // The panel width is derived from the maximum available width.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Converting maxWidth to Int drops the fractional dp, so 960.7 dp is passed as 960.
        val panelWidth = zapExplorerPanelWidth(maxWidth.value.toInt()).dp
        // The offset lambdas get the content's full width in pixels. With a 600 px panel, entry
        // starts and exit ends 100 px to the left, using integer division.
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally(
                animationSpec = tween(durationMillis = motionMs, easing = ForgeCinematicMotion.easing),
                initialOffsetX = { full -> -full / 6 } // slight rightward travel — it "comes in"
            ) + fadeIn(tween(durationMillis = motionMs)),
            exit = slideOutHorizontally(
                animationSpec = tween(durationMillis = motionMs),
                targetOffsetX = { full -> -full / 6 }
            ) + fadeOut(tween(durationMillis = motionMs))
        ) {
            // AnimatedVisibility keeps this content composed through the exit animation, so the
            // panel still gets visible as false while it slides and fades out.
            ZapExplorerPanel(
                visible = visible,
                state = state,
                nowMillis = nowMillis,
                onAction = onAction,
                panelWidth = panelWidth,
                tunedChannel = tunedChannel,
                requestedChannel = requestedChannel,
                lookupEpg = lookupEpg,
                authorizationEpoch = authorizationEpoch
            )
        }
    }
}
