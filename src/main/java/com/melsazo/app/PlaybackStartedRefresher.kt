/*
 * Records that a playback attempt started. Only when the presenter confirms it recorded the start
 * does this reload the live catalog screen from refreshed preferences.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter

private class PlaybackStartedRefresher(
    private val playbackPresenter: PlaybackPresenter,
    private val attempt: Long,
    private val catalogPresenter: LiveCatalogPresenter,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) {
    suspend fun refresh() {
        val recorded = playbackPresenter.recordPlaybackStarted(attempt)
        // A false result leaves the live catalog screen as it was, and no refresh call is made.
        if (recorded) {
            liveScreen.value = catalogPresenter.refreshPreferences()
        }
    }
}
