/*
 * Streams metadata for one key into a producer channel. It forwards live updates for that key,
 * then sends an initial local read or requested fetch, and runs until the collector closes.
 */
package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<LocalMetadata>.runEnrichment(
    coordinator: MediaMetadataEnrichmentCoordinator,
    intent: EnrichmentIntent?,
    key: MediaMetadataKey,
    fallbackTitle: String,
) {
    // Runs collection immediately, before the initial read below, so updates published meanwhile
    // still reach the channel.
    launch(start = CoroutineStart.UNDISPATCHED) { coordinator.collectUpdates(key, this@runEnrichment) }
    val initial = if (intent == null) coordinator.local(key) else coordinator.request(key, intent, fallbackTitle)
    send(initial)
    awaitClose {
        // Cancel the requested fetch once the collector goes away.
        if (intent != null) coordinator.cancel(key)
    }
}
