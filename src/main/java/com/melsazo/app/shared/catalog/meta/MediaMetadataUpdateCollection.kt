/*
 * Collects the coordinator's shared updates and forwards only those for one key into the given
 * producer channel.
 */
package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.channels.ProducerScope

internal suspend fun MediaMetadataEnrichmentCoordinator.collectUpdates(
    key: MediaMetadataKey,
    scope: ProducerScope<LocalMetadata>,
) {
    _updates.collect(
        MediaMetadataUpdateCollector(
            key = key,
            scope = scope,
        ),
    )
}
