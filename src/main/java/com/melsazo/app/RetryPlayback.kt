/*
 * Retries live playback and keeps the player screen state in step with the retry.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

private suspend fun retryPlayback(
    presenter: PlaybackPresenter,
    playerScreenState: MutableState<PlaybackScreen?>,
) {
    // Intermediate screens emitted during the retry are published as they arrive.
    val screen = presenter.retry { screen ->
        playerScreenState.value = screen
    }
    // The returned screen is written last, so it wins over any value the callback set before.
    playerScreenState.value = screen
}
