/*
 * Handles preview key events for the episode area: a fresh right-arrow press launches a coroutine
 * that moves focus to the episode requester, and the event is consumed.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.NativeKeyEvent

import com.melsazo.app.shared.catalog.series.SeriesEpisode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeriesEpisodeKeyListener(
    private val episodes: List<SeriesEpisode>,
    private val scope: CoroutineScope,
    private val episodeFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        val event: NativeKeyEvent = it.nativeKeyEvent
        // Only Android's ACTION_DOWN (action 0) is handled; key-up and other actions return false
        // and are not consumed.
        return if (event.action != 0) {
            false
        } else if (event.keyCode == 22 && event.repeatCount == 0) {
            if (episodes.isNotEmpty()) {
                scope.launch {
                    requestFocusAfterComposition(episodeFocus)
                }
            }
            true
        } else {
            false
        }
    }
}
