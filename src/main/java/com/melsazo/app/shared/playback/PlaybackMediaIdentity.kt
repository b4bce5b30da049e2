/*
 * Holds what is being played (connection, catalog, original id, optional episode id), with
 * toString printing fixed redacted text instead.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog

class PlaybackMediaIdentity(
    internal val connectionId: ConnectionId,
    internal val catalog: CategoryCatalog,
    internal val originalId: String,
    internal val episodeId: String?,
) {
    override fun toString(): String = "PlaybackMediaIdentity([redacted])"
}
