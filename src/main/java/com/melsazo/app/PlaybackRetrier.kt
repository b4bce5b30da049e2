/*
 * Retries playback, writing each screen the presenter requests during the retry into the shared
 * screen state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private class PlaybackRetrier(
    private val presenter: PlaybackPresenter,
    private val screen: MutableState<PlaybackScreen>,
) {
    suspend fun retry() {
        val loaded = presenter.retry(
            onScreen = { requested -> screen.value = requested },
        )
        // Replaces any intermediate screen set by the callback with the final one returned by
        // retry.
        screen.value = loaded
    }
}
