/*
 * ToggleSeriesFavoriteAction flips a series' favorite flag through the presenter, then republishes
 * the presenter's current screen into the shared series state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class ToggleSeriesFavoriteAction(
    private val presenter: SeriesPresenter,
    private val seriesId: SeriesId,
    private val seriesScreen: MutableState<SeriesScreen?>,
) {
    suspend operator fun invoke() {
        presenter.toggleFavorite(seriesId)
        // The screen is read only after toggleFavorite has returned, so it is taken after the
        // toggle rather than before it.
        seriesScreen.value = presenter.currentScreen()
    }
}
