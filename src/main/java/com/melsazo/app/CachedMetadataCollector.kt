/*
 * Stores each metadata value the flow emits in the memo under the item's id, then publishes the id
 * and metadata pair to Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata

import kotlinx.coroutines.flow.FlowCollector

private class CachedMetadataCollector(
    private val memo: ForgeCatalogMetaMemo,
    private val item: ForgeCatalogItem,
    private val cachedEntry: MutableState<Pair<String, CachedMediaMetadata>?>,
) : FlowCollector<CachedMediaMetadata> {
    override suspend fun emit(metadata: CachedMediaMetadata) {
        memo.put(item.id, metadata)
        // Pairing the value with the id lets readers check which item the held metadata belongs
        // to.
        cachedEntry.value = item.id to metadata
    }
}
