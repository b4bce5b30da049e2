package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import com.melsazo.app.shared.epg.search.EpgSearchPresenter

/** Closes the search presenter when the effect is disposed. */
internal class EpgSearchPresenterDisposable(
    private val presenter: EpgSearchPresenter,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, closing the presenter.
     */
    override fun dispose() {
        presenter.close()
    }
}
