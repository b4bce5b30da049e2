/*
 * Retries VOD playback, writing each intermediate screen the presenter reports into the shared
 * state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen

private class VodPlaybackRetrier(
    private val presenter: VodPlaybackPresenter,
    private val screen: MutableState<VodPlaybackScreen>,
) {
    suspend fun retry() {
        val loaded = presenter.retry(
            progress = { requested -> screen.value = requested },
        )
        // When retry yields null, the last screen set by the callback stays in place.
        screen.value = loaded ?: return
    }
}
