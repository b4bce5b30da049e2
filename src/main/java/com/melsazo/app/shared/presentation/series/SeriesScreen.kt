/*
 * Models the states a series screen can be in: loading, failure, empty, or loaded with categories
 * and items. Because the interface is sealed, a when over it can cover all four cases without an
 * else branch. Loading and Loaded override toString to print only counts, flags and whether a name
 * exists. Failure and Empty keep the data-class default, which prints their fields.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

sealed interface SeriesScreen {
    data class Loading(
        val connectionName: String?,
    ) : SeriesScreen {
        /**
         * Prints only whether a connection name is present, never the name itself.
         */
        override fun toString(): String = "SeriesScreen.Loading(connection=${if (connectionName == null) "none" else "present"})"
    }

    data class Failure(
        val connectionName: String?,
        val message: String,
    ) : SeriesScreen

    /**
     * Unlike Loading and Failure, Empty requires a non-null connection name.
     */
    data class Empty(
        val connectionName: String,
        val message: String,
    ) : SeriesScreen

    /**
     * Every field after series has a default, so a minimal Loaded needs only the connection,
     * categories, selection and items. sortMode then falls back to RecentlyAdded. authorization is
     * internal, so it is readable only within this module.
     */
    data class Loaded(
        val connectionId: ConnectionId,
        val connectionName: String,
        val categories: List<SeriesCategory>,
        val selectedCategoryId: SeriesCategoryId,
        val series: List<SeriesItem>,
        val searchQuery: String = "",
        val categorySearchQuery: String = "",
        val loadingSeries: Boolean = false,
        val resultsLimited: Boolean = false,
        val seriesUserStates: Map<SeriesId, SeriesUserState> = emptyMap(),
        val seriesWatchedStates: Map<SeriesId, WatchedState> = emptyMap(),
        val sortMode: CatalogSortMode = CatalogSortMode.RecentlyAdded,
        val projectionPending: Boolean = false,
        internal val authorization: ParentalCatalogAccess.Request? = null
    ) : SeriesScreen {
        /**
         * Sizes stand in for the lists, and queries, user states and authorization are left out.
         */
        override fun toString(): String = "SeriesScreen.Loaded(categories=${categories.size}, series=${series.size}, loading=$loadingSeries, limited=$resultsLimited)"
    }
}
