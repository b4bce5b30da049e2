/*
 * Identifies a catalog item by type and provider id. Construction rejects blank ids, so every
 * instance carries a non-blank id, including those built by the typed movie, series and live
 * factories.
 */
package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId

// Reference to a catalog item of one connection.
// `toString()` deliberately redacts the provider id.
data class CollectionItemRef(val type: CollectionItemType, val providerId: String) {
    init {
        require(providerId.isNotBlank()) { "providerId must not be blank" }
    }

    /**
     * Equality and hashing still use providerId; only the text form leaves it out.
     */
    override fun toString(): String = "CollectionItemRef(${type.storageKey}, [redacted])"

    companion object {
        fun movie(id: VodMovieId) = CollectionItemRef(CollectionItemType.Movie, id.value)

        fun series(id: SeriesId) = CollectionItemRef(CollectionItemType.Series, id.value)

        fun live(id: LiveChannelId) = CollectionItemRef(CollectionItemType.Live, id.value)
    }
}
