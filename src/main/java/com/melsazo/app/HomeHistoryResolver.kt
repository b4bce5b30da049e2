/*
 * Resolves parental-protected Home history each time a ready Home state and a parental session
 * arrive together. The session's connection and generation form a key held in budgetSession, and
 * the shared attempted set is emptied whenever that key changes. Resolution proceeds only for an
 * open session whose connection matches the ready state. It is delegated to resolveHomeHistory,
 * which loads catalogs while toggling homeHistoryPending.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.resolveHomeHistory
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomeState
import kotlin.reflect.KFunction0
import kotlin.jvm.internal.Ref

// Resolves protected Home history for the current parental session; the set of attempted
// catalogs is reset whenever the session's connection or generation changes.
internal class HomeHistoryResolver(
    private val budgetSession: Ref.ObjectRef<Pair<ConnectionId?, Long>>,
    private val attempted: MutableSet<CategoryCatalog>,
    private val parental: ParentalCatalogAccess,
    private val rawHomeState: MutableState<HomeState>,
    private val canResolveHistory: State<KFunction0<Boolean>>,
    private val homeHistoryPending: MutableState<Boolean>,
    private val loadHomeCatalog: State<suspend (ConnectionId, CategoryCatalog) -> Unit>,
) {
    suspend operator fun invoke(pair: Pair<HomeState.Ready?, ParentalControl.Session>) {
        val ready = pair.first
        val session = pair.second
        val sessionKey = session.connectionId to session.generation
        // Runs before the null check on ready, so a new session resets attempted catalogs even
        // while Home is not ready.
        if (budgetSession.element != sessionKey) {
            attempted.clear()
            budgetSession.element = sessionKey
        }
        if (ready == null) return
        if (session.connectionId == null || ready.connectionId != session.connectionId || session.closed) return

        // canStillResolve compares by identity, so replacing rawHomeState with an equal but new
        // instance stops resolution.
        resolveHomeHistory(
            parental = parental,
            ready = ready,
            session = session,
            attempted = attempted,
            canStillResolve = {
                rawHomeState.value === ready &&
                    canResolveHistory.value()
            },
            resolveCategory = { catalog ->
                homeHistoryPending.value = true
                try {
                    loadHomeCatalog.value(ready.connectionId, catalog)
                } finally {
                    // Clears the pending flag even when loading throws or the coroutine is
                    // cancelled.
                    homeHistoryPending.value = false
                }
            },
        )
    }
}
