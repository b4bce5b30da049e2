/*
 * Compose disposable-effect result that, when the effect leaves composition, unbinds the movies
 * presenter's projection and then the series presenter's projection.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult

import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter

class PresentersDisposable(
    private val moviesPresenter: MoviesPresenter,
    private val seriesPresenter: SeriesPresenter,
) : DisposableEffectResult {
    override fun dispose() {
        moviesPresenter.projection.unbind()
        seriesPresenter.projection.unbind()
    }
}
