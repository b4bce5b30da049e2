/*
 * Retries VOD playback and mirrors its progress into the VOD playback screen state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen

private suspend fun retryVodPlayback(
    presenter: VodPlaybackPresenter,
    vodPlaybackScreenState: MutableState<VodPlaybackScreen?>,
) {
    // The callback publishes each interim screen during the retry, for example a loading state.
    val screen = presenter.retry { screen ->
        vodPlaybackScreenState.value = screen
    }
    // The final result overwrites whatever interim screen the callback left in the state.
    vodPlaybackScreenState.value = screen
}
