package com.melsazo.app

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * Key filter for the player OSD: claims D-pad Left and Right, lets every other key through.
 */
internal object CinematicPlayerOsdKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Only Left and Right return true; every other key, including its key-up, passes on
     * unconsumed.
     */
    override fun invoke(event: KeyEvent): Boolean =
        event.key == Key.DirectionLeft || event.key == Key.DirectionRight
}
