package com.melsazo.app

import com.melsazo.app.shared.presentation.playback.PlaybackTrack

internal class TrackItemContentType(
    private val items: List<PlaybackTrack>
) : (Int) -> Any? {

    // Tracks share a single, unnamed content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside items, even though the value is discarded.
        items[index]
        return null
    }
}
