/*
 * Holds every input needed to build a loaded movies screen, captured at construction. Invoking it
 * with a refresh callback forwards those inputs plus the callback to
 * MoviesPresenter.publish_qOOo7JU$calculate and returns its MoviesScreen.Loaded.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCatalog
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

/**
 * Implements the function type itself, so callers can pass it wherever a lambda from refresh
 * callback to Loaded screen is expected.
 */
private class MoviesPresenterPublish3(
    private val continueWatching: IntArray,
    private val catalog: VodCatalog,
    private val hidden: Set<String>,
    private val watched: IntArray,
    private val provider: List<VodCategory>,
    private val favorite: IntArray,
    private val requestedCategory: String,
    private val all: Lazy<IntArray>,
    private val query: String,
    private val mode: CatalogSortMode,
    private val current: ConnectionProfile,
    private val categoryQuery: String,
    private val limited: Boolean,
    private val userStates: Map<VodMovieId, VodMovieUserState>,
    private val watchedStates: Map<VodMovieId, WatchedState>,
    private val authorization: ParentalCatalogAccess.Request?,
) : (() -> Unit) -> MoviesScreen.Loaded {
    /**
     * Argument order must match the callee's parameters exactly: three IntArrays and three Strings
     * share types, so a swap compiles but mixes data. `all` stays Lazy, left unevaluated here.
     */
    override fun invoke(refresh: () -> Unit): MoviesScreen.Loaded = MoviesPresenter.`publish_qOOo7JU$calculate`(
        continueWatching, catalog, hidden, watched, provider, favorite, requestedCategory,
        all, query, mode, current, categoryQuery, limited, userStates, watchedStates, authorization, refresh,
    )
}
