/*
 * Switches the series list to another category by storing the presenter's new screen state in the
 * shared series screen state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class SeriesCategorySelector(
    private val seriesPresenter: SeriesPresenter,
    private val seriesScreen: MutableState<SeriesScreen?>
) : (SeriesCategoryId) -> Unit {
    override fun invoke(categoryId: SeriesCategoryId) {
        // The screen state is replaced right away with whatever the presenter returns for this
        // category.
        seriesScreen.value = seriesPresenter.selectCategory(categoryId)
    }
}
