/*
 * Forwards each update whose key equals the watched key into the producer channel; send suspends
 * when the channel is full, pausing collection.
 */
package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class MediaMetadataUpdateCollector(
    private val key: MediaMetadataKey,
    private val scope: ProducerScope<LocalMetadata>,
) : FlowCollector<MetadataUpdate> {
    override suspend fun emit(value: MetadataUpdate) {
        if (value.key == key) {
            scope.send(value.local)
        }
    }
}
