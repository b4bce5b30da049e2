/*
 * Models the states a movies screen can be in: loading, empty, failed, or loaded with categories
 * and movies. Because the interface is sealed, a `when` over it can be exhaustive. Loading and
 * Loaded override toString to report presence and counts instead of names or contents.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

public sealed interface MoviesScreen {
    /**
     * The connection name is nullable here and in Failure, while Empty requires one.
     */
    public data class Loading(val connectionName: String?) : MoviesScreen {
        /**
         * Reports only whether a name exists, for example
         * "MoviesScreen.Loading(connection=present)".
         */
        override fun toString(): String =
            "MoviesScreen.Loading(connection=${if (connectionName == null) "none" else "present"})"
    }

    public data class Empty(
        val connectionName: String,
        val message: String,
    ) : MoviesScreen

    public data class Failure(
        val connectionName: String?,
        val message: String,
    ) : MoviesScreen

    /**
     * The defaults give a plain state: no search text, nothing loading, RecentlyAdded sort.
     */
    public data class Loaded(
        val connectionId: ConnectionId,
        val connectionName: String,
        val categories: List<VodCategory>,
        val selectedCategoryId: VodCategoryId,
        val movies: List<VodMovie>,
        val searchQuery: String = "",
        val categorySearchQuery: String = "",
        val loadingMovies: Boolean = false,
        val resultsLimited: Boolean = false,
        val movieUserStates: Map<VodMovieId, VodMovieUserState> = emptyMap(),
        val movieWatchedStates: Map<VodMovieId, WatchedState> = emptyMap(),
        val sortMode: CatalogSortMode = CatalogSortMode.RecentlyAdded,
        val projectionPending: Boolean = false,
        internal val authorization: ParentalCatalogAccess.Request? = null,
    ) : MoviesScreen {
        /**
         * With 3 categories and 40 movies this yields "MoviesScreen.Loaded(categories=3,
         * movies=40, loading=false, limited=false)". Ids, names, queries, states and authorization
         * are omitted.
         */
        override fun toString(): String =
            "MoviesScreen.Loaded(categories=${categories.size}, movies=${movies.size}, " +
                "loading=$loadingMovies, limited=$resultsLimited)"
    }
}
