/*
 * Re-applies category preferences to the Series screen. It acts only on a Loaded screen for the
 * matching connection, and stores whatever screen the presenter returns, which may not be Loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

/**
 * Applies category preferences to the Series screen only when it is loaded for the same
 * connection.
 */
internal class SeriesCategoryPreferencesAction(
  private val seriesPresenter: SeriesPresenter,
  private val seriesScreenDelegate: MutableState<SeriesScreen?>,
) {
  suspend operator fun invoke(
    connectionId: ConnectionId,
    preferences: CategoryPreferences,
  ) {
    // A null screen or one that is not Loaded makes this a no-op.
    val currentSeries = seriesScreenDelegate.value as? SeriesScreen.Loaded ?: return
    // A different connection id leaves the current Series screen unchanged.
    if (currentSeries.connectionId != connectionId) {
      return
    }

    seriesScreenDelegate.value =
      seriesPresenter.applyCategoryPreferences(
        connectionId = connectionId,
        preferences = preferences,
      )
  }
}
