package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

/**
 * Retries loading the guide and shows the result if it is still current.
 */
internal class LiveGuideRetryAction(
  private val guidePresenter: LiveGuidePresenter,
  private val guideScreenDelegate: MutableState<LiveGuideUiState?>,
) {
  suspend operator fun invoke() {
    // Only retry while the guide is shown and the presenter holds a loaded snapshot.
    if (
      guideScreenDelegate.value == null ||
      guidePresenter.current() !is LiveGuideUiState.Loaded
    ) {
      return
    }

    // Suspends, so the guide state can change before the checks below run.
    val nextScreen = guidePresenter.retry()
    // The retry can resume after the guide was closed or after a newer guide request has
    // replaced this one. Show it only if neither condition holds.
    if (
      guideScreenDelegate.value == null ||
      guidePresenter.current() !== nextScreen
    ) {
      return
    }
    guideScreenDelegate.value = nextScreen
  }
}
