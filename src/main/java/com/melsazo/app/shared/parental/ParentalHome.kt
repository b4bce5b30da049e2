/*
 * Applies parental verdicts to the ready home state and finds which catalogs its history still
 * needs loaded. Continue-watching items map to Movies or Series refs, and recently watched
 * channels map to Live refs. homeCatalogsToResolve orders catalogs that lack a master by newest
 * activity. resolveHomeHistory loads them one by one while the session holds, and home keeps only
 * allowed items, ten per list.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Episodes use their series id, so all episodes of one series share one ref.
 */
private fun HomeContinueWatchingItem.parentalRef() = when (this) {
    is HomeContinueWatchingItem.Movie -> ParentalContentRef(CategoryCatalog.Movies, movieId.value)
    is HomeContinueWatchingItem.Episode -> ParentalContentRef(CategoryCatalog.Series, seriesId.value)
}

/** Catalogs referenced by home history that have no master yet, most recently active first. */
suspend fun ParentalCatalogAccess.homeCatalogsToResolve(state: HomeState.Ready): List<CategoryCatalog> {
    val connectionId = state.connectionId
    val enabled = control.settings(connectionId).status == ParentalStatus.Enabled
    if (!enabled) return emptyList()
    val loads = linkedMapOf<CategoryCatalog, Long>()
    fun record(ref: ParentalContentRef, activityMillis: Long) {
        if (ref.id.isBlank()) return
        val current = loads[ref.catalog]
        // Example: Live activity at 100 then 250 keeps 250, and a later 200 leaves it at 250.
        if (current == null || activityMillis > current) loads[ref.catalog] = activityMillis
    }
    // M3u connections contribute only Live history.
    if (state.connectionType != ConnectionType.M3u) {
        state.continueWatching.forEach { record(it.parentalRef(), it.updatedAtMillis) }
    }
    state.recentlyWatched.forEach { record(ParentalContentRef(CategoryCatalog.Live, it.channelId.value), it.watchedAtMillis) }
    val homeCatalogs = loads.entries
        .sortedByDescending { it.value }
        .map { it.key }
    return homeCatalogs.filterNot { hasMaster(connectionId, it) }
}

/** Loads each catalog home still needs while the session is unchanged and loading is allowed. */
suspend fun ParentalCatalogAccess.resolveHomeHistory(
    state: HomeState.Ready,
    session: ParentalControl.Session,
    attempted: MutableSet<CategoryCatalog>,
    canLoad: () -> Boolean,
    load: suspend (CategoryCatalog) -> Unit,
) {
    val catalogs = withContext(Dispatchers.Default) { homeCatalogsToResolve(state) }
    for (catalog in catalogs) {
        // Rechecked before every load, so a session change or a false canLoad stops the remaining
        // catalogs.
        if (control.changes.value != session || !canLoad()) return
        // attempted.add returns false for catalogs already in the set, so each catalog is loaded
        // at most once per set.
        if (!hasMaster(state.connectionId, catalog) &&
            attempted.add(catalog)
        ) try {
            // A load that runs past 20 seconds is dropped silently, and the catalog stays
            // attempted.
            withTimeoutOrNull(20_000) { load(catalog) }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the catch below.
            throw e
        } catch (_: Exception) {
            // Ignored: the catalog stays attempted and is not retried.
        }
    }
}

/** Filters an already-rendered home state with the current async verdicts. */
suspend fun ParentalCatalogAccess.home(state: HomeState): HomeState {
    if (state !is HomeState.Ready) return state
    val ready = state
    val continueRefs = ready.continueWatching.map { it.parentalRef() }
    val liveRefs = ready.recentlyWatched.map { ParentalContentRef(CategoryCatalog.Live, it.channelId.value) }
    val allowed = allowedRefs(ready.connectionId, continueRefs + liveRefs)
    // Indices of continueRefs match continueWatching, and the ten-item cap applies after
    // filtering.
    val continueWatching = ready.continueWatching
        .filterIndexed { index, _ -> continueRefs[index] in allowed }
        .take(10)
    val recentlyWatched = ready.recentlyWatched
        .filterIndexed { index, _ -> liveRefs[index] in allowed }
        .take(10)
    return ready.copy(continueWatching = continueWatching, recentlyWatched = recentlyWatched)
}
