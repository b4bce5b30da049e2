/*
 * Handles D-pad presses on an episode row. Left sends focus to the season list. Right selects the
 * episode and sends focus to the play control, but only when canPlay allows it. The focus requests
 * run as coroutines in scope through requestSeasonFocus and requestPlayFocus.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

internal class EpisodeKeyHandler(
    private val scope: CoroutineScope,
    private val canPlay: (SeriesEpisode) -> Boolean,
    private val episode: SeriesEpisode,
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val seasonFocus: FocusRequester,
    private val playFocus: FocusRequester,
) : (ComposeKeyEvent) -> Boolean {

    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        var consumed = false

        // Only the first key-down of a press is acted on, so key-ups and auto-repeats of a held
        // key return false and pass through.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    scope.launch { requestSeasonFocus(seasonFocus) }
                    consumed = true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (canPlay(episode)) {
                        selectEpisode(episode.id)
                        scope.launch { requestPlayFocus(playFocus) }
                    }
                    // Right is consumed even when the episode cannot be played, so default focus
                    // movement does not take it elsewhere.
                    consumed = true
                }

                else -> Unit
            }
        }

        return consumed
    }
}
