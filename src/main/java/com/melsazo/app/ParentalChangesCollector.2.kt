package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

// Recomputes the projected Home state on a background dispatcher whenever the parental
// changes flow emits.
internal class ParentalChangesCollector(
    private val parental: ParentalCatalogAccess,
    private val rawHomeState: MutableState<HomeState>,
    private val projectedHomeState: MutableState<HomeState>,
) {
    suspend operator fun invoke() {
        // collectLatest cancels an unfinished projection when a new emission arrives, so only the
        // newest one can publish.
        parental.changes.collectLatest {
            // Snapshots taken before computing let the check after the suspension detect any
            // change made in between.
            val sessionAtStart = parental.control.changes.value
            val catalogVersionAtStart = parental.catalogVersion
            // Each emission reads the current raw state, and a result is kept only while the raw
            // state is still that exact instance.
            val input = rawHomeState.value
            val next = withContext(Dispatchers.Default) {
                nextHomeState(parental, input)
            }
            // Discard the result if the session, the catalog version or the raw Home state
            // changed while the projection was computing.
            if (
                parental.control.changes.value == sessionAtStart &&
                parental.catalogVersion == catalogVersionAtStart &&
                rawHomeState.value === input
            ) {
                // Equal results skip both the write and recordHomeResult, so repeated emissions
                // record nothing new.
                if (projectedHomeState.value != next) {
                    projectedHomeState.value = next
                    recordHomeResult(next)
                }
            }
        }
    }
}
