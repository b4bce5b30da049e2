/*
 * Packs every input of a series screen calculation into one object that can be run later with an
 * interruption check. Building it only stores the values. Calling invoke passes them, plus the
 * check, to SeriesPresenter.publishCalculate and returns that call's Loaded screen. The class is
 * itself a function from the check to a Loaded screen, so it fits anywhere such a function is
 * expected.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCatalog
import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import kotlin.Lazy

/**
 * The all input is passed on as the Lazy itself, so this class never forces its value. The arrays
 * are held by reference, so changes made to them before invoke are seen by the calculation.
 */
internal class SeriesPresenterPublish3(
    private val continueWatching: IntArray,
    private val catalog: SeriesCatalog,
    private val hidden: Set<String>,
    private val watched: IntArray,
    private val provider: List<SeriesCategory>,
    private val favorite: IntArray,
    private val requestedCategory: SeriesCategoryId?,
    private val all: Lazy<IntArray>,
    private val query: String,
    private val mode: CatalogSortMode,
    private val current: ConnectionProfile,
    private val categoryQuery: String,
    private val limited: Boolean,
    private val userStates: Map<SeriesId, SeriesUserState>,
    private val watchedStates: Map<SeriesId, WatchedState>,
    private val authorization: ParentalCatalogAccess.Request?
) : (() -> Unit) -> SeriesScreen.Loaded {
    /**
     * Argument order must match publishCalculate's parameters. continueWatching, watched and
     * favorite are all IntArrays, and query and categoryQuery are both Strings, so a swap would
     * still compile but mix up the data.
     */
    override fun invoke(interruptionCheck: () -> Unit): SeriesScreen.Loaded = SeriesPresenter.publishCalculate(continueWatching, catalog, hidden, watched, provider, favorite, requestedCategory, all, query, mode, current, categoryQuery, limited, userStates, watchedStates, authorization, interruptionCheck)
}
