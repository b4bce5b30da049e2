package com.melsazo.app

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

// Shows the player in a bordered box, prepares and attaches the controller,
// and overlays a status line for the current playback screen.
@Composable
fun ForgeLiveTvPreview(
    screen: PlaybackScreen?,
    source: PlaybackSource?,
    controller: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    modifier: Modifier = Modifier
) {
    // The prepare callbacks are captured once per effect run; these hold the newest lambdas so a
    // recomposition with new callbacks does not restart preparation.
    val latestState by rememberUpdatedState(onPlayerState)
    val latestTracks by rememberUpdatedState(onPlayerTracks)
    val preparingAttempt = (screen as? PlaybackScreen.Preparing)?.attempt
    // Runs again only when the preparing attempt or the source changes, so each new attempt
    // prepares once; other screens leave playback alone.
    LaunchedEffect(preparingAttempt, source) {
        if (preparingAttempt != null && source != null) {
            controller.prepare(
                source,
                preparingAttempt,
                { id, item -> latestState(id, item) },
                { id, item -> latestTracks(id, item) },
            )
        }
    }
    // The same shape clips the video, draws the border and backs the status label.
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    Box(
        modifier
            .clip(shape)
            .background(Color.Black)
            .border(1.dp, ForgeTvColors.borderStrong, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (screen != null) {
            // The view exists only while a screen is shown; removing it detaches it from the
            // controller through onRelease.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        useController = false
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // Keeps D-pad focus out of the player view so TV navigation stays on the
                        // surrounding UI.
                        isFocusable = false
                        isFocusableInTouchMode = false
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        // Attaching here and in update keeps the view bound to whichever
                        // controller the latest composition passed in.
                        controller.attach(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { controller.detach(it) },
                update = { view -> controller.attach(view) },
            )
        }
        // Failure has no fixed text because it shows its own message; Playing shows no overlay.
        val statusRes = when (screen) {
            null -> R.string.cs_preview_select
            is PlaybackScreen.Resolving, is PlaybackScreen.Preparing -> R.string.cs_preview_loading
            is PlaybackScreen.Buffering -> R.string.cs_preview_buffering
            is PlaybackScreen.Paused -> R.string.cs_preview_paused
            is PlaybackScreen.Failure -> null
            is PlaybackScreen.Playing -> null
        }
        val status = when (screen) {
            is PlaybackScreen.Failure -> localizedSharedMessage(screen.message)
            null -> statusRes?.let { stringResource(it) }
            else -> statusRes?.let { stringResource(it) }
        }
        if (status != null) {
            Text(
                text = status,
                modifier = Modifier
                    .background(ForgeTvColors.background.copy(alpha = 0.78f), shape)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = ForgeTvColors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
