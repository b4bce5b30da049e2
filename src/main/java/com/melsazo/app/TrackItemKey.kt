/*
 * Builds a lazy list key for each track by passing the index and items[index] to the supplied key
 * function.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackTrack

internal class TrackItemKey(
    private val key: (Int, PlaybackTrack) -> Any,
    private val items: List<PlaybackTrack>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
