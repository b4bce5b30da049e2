/*
 * Loads every category catalog once per ready connection while a home history flag is raised. A
 * combined flow re-emits when the ready home state, the history gate or the parental settings
 * change. The requested set and the active connection persist across emissions within one call.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlin.reflect.KFunction0

internal suspend fun collectHomeHistory(
    parental: ParentalCatalogAccess,
    rawHomeState: MutableState<HomeState>,
    canResolveHistory: State<KFunction0<Boolean>>,
    homeHistoryPending: MutableState<Boolean>,
    loadHomeCatalog: State<suspend (ConnectionId, CategoryCatalog) -> Unit>,
) {
    val requestedCatalogs = mutableSetOf<CategoryCatalog>()
    var activeConnectionId: ConnectionId? = null

    // Re-evaluated whenever the ready home state or the parental control settings change.
    combine(
        snapshotFlow {
            val readyState = rawHomeState.value as? HomeState.Ready
            // Reading the State inside snapshotFlow re-evaluates this block when a different
            // resolver function is installed.
            if (readyState != null && canResolveHistory.value()) readyState else null
        },
        parental.control.changes,
    ) { readyState, _ -> readyState }
        .collectLatest { readyState ->
            if (readyState == null) return@collectLatest

            val connectionId = readyState.connectionId
            // Switching connections empties the set, so every catalog is loaded again for the new
            // connection.
            if (activeConnectionId != connectionId) {
                activeConnectionId = connectionId
                requestedCatalogs.clear()
            }

            // If all entries were already requested, a parental change re-emits but loads nothing.
            val missingCatalogs = CategoryCatalog.entries.filter { it !in requestedCatalogs }
            if (missingCatalogs.isEmpty()) return@collectLatest

            homeHistoryPending.value = true
            try {
                missingCatalogs.forEach { catalog ->
                    requestedCatalogs.add(catalog)
                    loadHomeCatalog.value(connectionId, catalog)
                }
            } finally {
                // The flag drops even when a load throws or collectLatest cancels it.
                homeHistoryPending.value = false
            }
        }
}
