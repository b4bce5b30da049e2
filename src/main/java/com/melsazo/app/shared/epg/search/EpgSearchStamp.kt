package com.melsazo.app.shared.epg.search

import com.melsazo.app.shared.domain.connection.ConnectionId

/** Identifies the source state a search was prepared for. */
data class EpgSearchStamp(
    val connectionId: ConnectionId,
    val authorization: Any?,
    val catalogGeneration: Int,
    val projectionEpoch: Int,
) {
    /** Connection and authorization are omitted from the string form. */
    override fun toString(): String = "EpgSearchStamp(catalogGeneration=$catalogGeneration, projectionEpoch=$projectionEpoch)"
}
