/*
 * Moves live playback to the next channel and stores the returned PlaybackScreen in the shared
 * player state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import kotlinx.coroutines.CoroutineScope

internal class NextChannelAction(
    private val playbackPresenter: PlaybackPresenter,
    private val playerScreen: MutableState<PlaybackScreen?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The callback lets the presenter also write screens into this same state on its own.
        playerScreen.value = playbackPresenter.nextChannel { playerScreen.value = it }
    }
}
