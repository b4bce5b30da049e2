package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import android.view.KeyEvent as AndroidKeyEvent

@Composable
fun ForgeRemoteImage(
    url: String?,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The request is rebuilt only when url changes. A null url gives a null model, so AsyncImage
    // shows the fallback painter.
    val request = remember(url) {
        url?.let {
            ImageRequest.Builder(context)
                .data(it)
                .crossfade(140)
                .build()
        }
    }
    AsyncImage(
        model = request,
        contentDescription = contentDescription,
        modifier = modifier.background(ForgeTvColors.surfaceElevated),
        placeholder = ColorPainter(ForgeTvColors.surfaceElevated),
        error = ColorPainter(ForgeTvColors.accentSoft),
        fallback = ColorPainter(ForgeTvColors.surfaceElevated),
        contentScale = contentScale,
    )
}

/**
 * Missing fields are dropped before joining, so no empty slot or doubled separator appears.
 */
private fun VodMovieDetails.tvMetadata(duration: (kotlin.Long) -> String): String =
    listOfNotNull(
        year?.toString(),
        ForgeFormats.durationMinutes(durationSeconds)?.let(duration),
        rating?.let { "\u2605 ${ForgeFormats.decimal(it)}" },
        genre,
    )
        .joinToString(separator = "  \u2022  ")

/**
 * The resume position is read when the action runs.
 */
private fun resumePlaybackAction(
    playback: (VodPlaybackStart) -> Unit,
    selected: MovieDetailsPlaybackUi.Resume,
): () -> Unit = {
    playback(VodPlaybackStart.Resume(selected.positionMs))
}

/**
 * Integer division drops the sub-second part, so 90_999 ms formats as 90 seconds.
 */
private fun formatTvPlaybackPosition(positionMs: kotlin.Long): String =
    ForgeFormats.timer(positionMs / 1_000)

/**
 * D-pad center and both Enter keys count as the same select action.
 */
private fun KeyEvent.isTvCenterKey(): kotlin.Boolean = when (nativeKeyEvent.keyCode) {
    AndroidKeyEvent.KEYCODE_DPAD_CENTER,
    AndroidKeyEvent.KEYCODE_ENTER,
    AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
    -> true
    else -> false
}

/**
 * Only the first ACTION_DOWN of the given key counts. Auto-repeats from a held key have
 * repeatCount above 0 and are ignored, so one press fires once.
 */
private fun KeyEvent.isInitialDpad(direction: Int): kotlin.Boolean =
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
        nativeKeyEvent.keyCode == direction &&
        nativeKeyEvent.repeatCount == 0

// Waits for the next frame so the focus target is attached before requesting focus.
private suspend fun requestAfterComposition(focusRequester: FocusRequester) {
    withFrameNanos {}
    focusRequester.requestFocus()
}

private fun MutableState<TvCenterPressState>.setCategoryChipCenterPress(value: TvCenterPressState) {
    this.value = value
}

private fun MutableState<TvCenterPressState>.setPosterCardCenterPress(value: TvCenterPressState) {
    this.value = value
}

private fun MutableState<MoviesSearchTarget>.setMoviesSearchTarget(value: MoviesSearchTarget) {
    this.value = value
}

private fun MutableState<VodMovie?>.setMovie(value: VodMovie?) {
    this.value = value
}

private fun MutableState<MoviesFocusZone>.setMoviesFocusZone(value: MoviesFocusZone) {
    this.value = value
}

private fun MutableState<TvContextMenuInputState>.setContextMenuInput(value: TvContextMenuInputState) {
    this.value = value
}

/**
 * Upper bounds are exclusive, so exactly 520 dp gives 5 columns. For example, 700 dp gives 6 and
 * 1250 dp gives 8.
 */
fun movieGridColumnCount(availableWidthDp: kotlin.Int): kotlin.Int = when {
    availableWidthDp < 520 -> 4
    availableWidthDp < 650 -> 5
    availableWidthDp < 800 -> 6
    availableWidthDp < 1_250 -> 7
    else -> 8
}
