/*
 * Records the Home loading diagnostics event, then replaces the connection screen state with the
 * result of the connection presenter's load. After that it passes the scope, the Home generation
 * counter, the job holder, the Home presenter and the raw Home state to refreshHome.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.android.storage.AndroidStartupDiagnostics
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Records the Home loading event, loads the connection screen and then refreshes Home.
 */
internal class HomeLoadingAction(
  private val presenter: ConnectionPresenter,
  private val screenDelegate: MutableState<ConnectionScreen>,
  private val scope: CoroutineScope,
  private val homeGenerationDelegate: MutableIntState,
  private val homeJobDelegate: MutableState<Job?>,
  private val homePresenter: HomePresenter,
  private val rawHomeStateDelegate: MutableState<HomeState?>,
) {
  suspend operator fun invoke() {
    // The event is recorded before any loading starts, so it is logged even if the load that
    // follows fails.
    AndroidStartupDiagnostics.record(AndroidStartupDiagnostics.Event.HomeLoading)
    // This call suspends until load returns, so refreshHome only runs after the connection screen
    // state has been replaced.
    screenDelegate.value = presenter.load()
    refreshHome(
      scope = scope,
      homeGenerationDelegate = homeGenerationDelegate,
      homeJobDelegate = homeJobDelegate,
      homePresenter = homePresenter,
      rawHomeStateDelegate = rawHomeStateDelegate,
    )
  }
}
