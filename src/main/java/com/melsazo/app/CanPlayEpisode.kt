/*
 * Turns a presenter into a one-argument episode predicate with reference metadata: arity 1, the
 * presenter as bound receiver, and the name and signature of canPlay.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [SeriesPlaybackPresenter.canPlay] bound to the given presenter. */
private class CanPlayEpisode(
    presenter: SeriesPlaybackPresenter,
) : (SeriesEpisode) -> Boolean, FunctionReferenceImpl(
    1,
    presenter,
    SeriesPlaybackPresenter::class.java,
    "canPlay",
    "canPlay(Lcom/melsazo/app/shared/catalog/series/SeriesEpisode;)Z",
    0,
) {
    /**
     * The cast holds because the constructor always stores the presenter as the receiver.
     */
    override fun invoke(episode: SeriesEpisode): Boolean = (receiver as SeriesPlaybackPresenter).canPlay(episode)
}
