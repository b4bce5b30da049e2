/*
 * Records a started playback attempt with the playback presenter. Only when that call returns true
 * does it refresh the catalog's preferences into the live screen state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import kotlinx.coroutines.CoroutineScope

private class PlaybackStartedRefresher(
    private val playbackPresenter: PlaybackPresenter,
    private val attempt: Long,
    private val catalogPresenter: LiveCatalogPresenter,
    private val liveScreenState: MutableState<LiveCatalogScreen>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A false result leaves the live screen untouched.
        if (playbackPresenter.recordPlaybackStarted(attempt)) {
            setLiveScreen(liveScreenState, catalogPresenter.refreshPreferences())
        }
    }
}
