/*
 * Re-applies category preferences to the Movies screen. It acts only on a Loaded screen for the
 * matching connection, and stores whatever screen the presenter returns, which may not be Loaded.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

/**
 * Applies category preferences to the Movies screen only when it is loaded for the same
 * connection.
 */
internal class MoviesCategoryPreferencesAction(
  private val moviesPresenter: MoviesPresenter,
  private val moviesScreenDelegate: MutableState<MoviesScreen?>,
) {
  suspend operator fun invoke(
    connectionId: ConnectionId,
    preferences: CategoryPreferences,
  ) {
    // A null screen or one that is not Loaded makes this a no-op.
    val currentMovies = moviesScreenDelegate.value as? MoviesScreen.Loaded ?: return
    // A different connection id leaves the current Movies screen unchanged.
    if (currentMovies.connectionId != connectionId) {
      return
    }

    moviesScreenDelegate.value =
      moviesPresenter.applyCategoryPreferences(
        connectionId = connectionId,
        preferences = preferences,
      )
  }
}
