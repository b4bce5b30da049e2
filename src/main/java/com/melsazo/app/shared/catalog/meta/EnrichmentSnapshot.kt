package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.domain.connection.ConnectionId

/** Snapshot of coordinator state. */
data class EnrichmentSnapshot(
    val activeConnection: ConnectionId?,
    val queued: List<MediaMetadataKey>,
    val inFlight: MediaMetadataKey?,
    val explicitInFlight: Int,
    val paused: Boolean,
    val consecutiveFailures: Int,
    val backoffUntilMillis: Long,
)
