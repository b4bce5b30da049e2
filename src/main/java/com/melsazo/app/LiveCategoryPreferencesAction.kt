/*
 * Re-applies category preferences to the Live catalog and then brings the guide into line with the
 * new catalog. The Live screen is replaced first. The guide is then reloaded through
 * changeCategory or retry. The result is written back only if the guide is still shown and the
 * guide presenter's current snapshot is that same result.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

/**
 * Applies Live TV category preferences to the loaded Live screen and refreshes the guide
 * when the selected category or the channel list changes.
 */
internal class LiveCategoryPreferencesAction(
  private val catalogPresenter: LiveCatalogPresenter,
  private val guidePresenter: LiveGuidePresenter,
  private val liveScreenDelegate: MutableState<LiveCatalogScreen>,
  private val guideScreenDelegate: MutableState<LiveGuideUiState?>,
) {
  suspend operator fun invoke(
    connectionId: ConnectionId,
    preferences: CategoryPreferences,
  ) {
    val currentLive = liveScreenDelegate.value as? LiveCatalogScreen.Loaded ?: return
    // Preferences for a connection other than the one the loaded Live screen belongs to are
    // ignored, and no state changes.
    if (currentLive.connectionId != connectionId) {
      return
    }

    val refreshedLive = catalogPresenter.applyCategoryPreferences(
      connectionId = connectionId,
      preferences = preferences,
    )
    liveScreenDelegate.value = refreshedLive

    val currentGuide = guideScreenDelegate.value
    val refreshedLiveLoaded = refreshedLive as? LiveCatalogScreen.Loaded
    // If no guide is shown, or the refreshed catalog is not Loaded, the new Live screen stays in
    // place but the guide is not touched.
    if (currentGuide == null || refreshedLiveLoaded == null) {
      return
    }

    val selectedCategoryChanged =
      currentLive.selectedCategoryId != refreshedLiveLoaded.selectedCategoryId
    // The channel lists are compared by reference. If the presenter returns a new but equal list,
    // retry still runs; only the same list instance skips the guide reload.
    if (!selectedCategoryChanged && currentLive.channels === refreshedLiveLoaded.channels) {
      return
    }

    val refreshedGuide = if (selectedCategoryChanged) {
      guidePresenter.changeCategory(refreshedLiveLoaded.selectedCategoryId)
    } else {
      // Same category but a different channel list: reload the guide for the current category.
      guidePresenter.retry()
    }

    // The guide may have closed during the suspend, or a newer request may have replaced the
    // presenter's snapshot; in either case this result is dropped.
    if (guideScreenDelegate.value == null || guidePresenter.current() !== refreshedGuide) {
      return
    }

    guideScreenDelegate.value = refreshedGuide
  }
}
