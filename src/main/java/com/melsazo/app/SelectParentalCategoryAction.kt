/*
 * Builds a deferred check that a parental category selection is still valid when it finally runs.
 * The check passes only when the captured action number still equals the shared counter and the
 * parental access reports the selection valid for the given catalog kind, id and generation. A
 * newer action that changes the counter, or a null access object, makes it return false.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesScreen

/**
 * Short-circuits: a stale number skips selectCategoryValid entirely. A null parental gives null,
 * which is not equal to true, so the result is false.
 */
private fun selectParentalCategoryValid(
    number: Int,
    parental: ParentalCatalogAccess?,
    kind: CategoryCatalog,
    actionNumber: MutableIntState,
    id: String,
    generation: Long,
    liveScreen: MutableState<LiveCatalogScreen>,
    moviesScreen: MutableState<MoviesScreen>,
    seriesScreen: MutableState<SeriesScreen>,
): Boolean = number == actionNumber.intValue &&
    parental?.selectCategoryValid(kind, id, generation, liveScreen, moviesScreen, seriesScreen) == true

/**
 * Captures the values as a () -> Boolean, while actionNumber is read only when invoked, so a
 * counter bump between creation and call makes it fail.
 */
private class SelectParentalCategoryAction(
    private val number: Int,
    private val parental: ParentalCatalogAccess?,
    private val kind: CategoryCatalog,
    private val actionNumber: MutableIntState,
    private val id: String,
    private val generation: Long,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val seriesScreen: MutableState<SeriesScreen>,
) : () -> Boolean {
    override fun invoke(): Boolean = selectParentalCategoryValid(
        number = number,
        parental = parental,
        kind = kind,
        actionNumber = actionNumber,
        id = id,
        generation = generation,
        liveScreen = liveScreen,
        moviesScreen = moviesScreen,
        seriesScreen = seriesScreen,
    )
}
