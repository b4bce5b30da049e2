package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.parental.ParentalDecision
import com.melsazo.app.shared.parental.ParentalTarget
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A category selection stays current while it is the latest request, the parental session
// (connection and generation) is unchanged and the catalog of the selection is still loaded.
internal fun isParentalCategorySelectionCurrent(
    actionNumber: Int,
    access: ParentalCatalogAccess,
    catalog: CategoryCatalog,
    catalogActionNumber: MutableIntState,
    connectionId: ConnectionId,
    generation: Long,
    liveScreen: MutableState<LiveCatalogScreen>,
    moviesScreen: MutableState<MoviesScreen>,
    seriesScreen: MutableState<SeriesScreen>,
): Boolean {
    // A newer selection has taken the counter, so this one is superseded.
    if (actionNumber != readActionNumber(catalogActionNumber)) return false
    val currentSession = access.control.changes.value
    // A session without a connection never matches a captured selection.
    val currentConnectionId = currentSession.connectionId ?: return false
    if (currentConnectionId != connectionId || currentSession.generation != generation) {
        return false
    }

    // If the catalog is no longer Loaded (reloading or failed), the category from the old list is
    // not applied.
    return when (catalog) {
        CategoryCatalog.Live -> readLiveCatalogScreen(liveScreen) is LiveCatalogScreen.Loaded
        CategoryCatalog.Movies -> readMoviesScreen(moviesScreen) is MoviesScreen.Loaded
        CategoryCatalog.Series -> readSeriesScreen(seriesScreen) is SeriesScreen.Loaded
    }
}

internal fun selectParentalCategory(
    liveCatalogPresenter: LiveCatalogPresenter,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    scope: CoroutineScope,
    parentalSession: State<ParentalControl.Session>,
    catalogActionNumber: MutableIntState,
    access: ParentalCatalogAccess,
    liveCatalogScreen: MutableState<LiveCatalogScreen>,
    moviesScreen: MutableState<MoviesScreen>,
    seriesScreen: MutableState<SeriesScreen>,
    pendingParentalAction: MutableState<TvParentalCategoryAction?>,
    catalog: CategoryCatalog,
    categoryId: String,
    selectRequest: suspend () -> Unit,
) {
    val connectionId = readParentalSession(parentalSession).connectionId ?: return
    // The counter is bumped before the category lookup, so even a call that returns at the lookup
    // below still supersedes any selection launched earlier.
    val actionNumber = readActionNumber(catalogActionNumber) + 1
    writeActionNumber(catalogActionNumber, actionNumber)
    // The generation is captured at tap time. The checks later compare it with the live session,
    // so a session change before the coroutine runs cancels this selection.
    val generation = readParentalSession(parentalSession).generation
    val categories = when (catalog) {
        CategoryCatalog.Live -> liveCatalogPresenter.originalCategories(connectionId)?.let { groups ->
            forgeLiveCategorySource(groups)
        }
        CategoryCatalog.Movies -> moviesPresenter.originalCategories(connectionId)?.let { groups ->
            forgeMoviesCategorySource(groups)
        }
        CategoryCatalog.Series -> seriesPresenter.originalCategories(connectionId)?.let { groups ->
            forgeSeriesCategorySource(groups)
        }
    }?.categories ?: return
    // An unknown id does nothing, but the counter above has already moved.
    val category = categories.find { it.id == categoryId } ?: return
    scope.launch {
        // The coroutine runs after this function returns, so the connection, generation, counter
        // and screen may all have changed by then. A stale selection is dropped without any
        // effect.
        if (
            !isParentalCategorySelectionCurrent(
                actionNumber = actionNumber,
                access = access,
                catalog = catalog,
                catalogActionNumber = catalogActionNumber,
                connectionId = connectionId,
                generation = generation,
                liveScreen = liveCatalogScreen,
                moviesScreen = moviesScreen,
                seriesScreen = seriesScreen,
            )
        ) {
            return@launch
        }
        // Virtual categories bypass the parental decision and are selected directly.
        if (category.isVirtual) {
            selectRequest()
            return@launch
        }
        val action = TvParentalCategoryAction(
            connectionId,
            ParentalTarget.Category(catalog, category),
            {
                // The pending action keeps this check so that it can revalidate later, for example
                // once a PIN has been entered.
                isParentalCategorySelectionCurrent(
                    actionNumber = actionNumber,
                    access = access,
                    catalog = catalog,
                    catalogActionNumber = catalogActionNumber,
                    connectionId = connectionId,
                    generation = generation,
                    liveScreen = liveCatalogScreen,
                    moviesScreen = moviesScreen,
                    seriesScreen = seriesScreen,
                )
            },
            selectRequest,
        )
        // Each branch checks currency again after the decision. A newer tap or a session change in
        // the meantime then neither selects nor raises a PIN prompt.
        when (action.decision(access.control)) {
            ParentalDecision.Allowed -> {
                if (
                    isParentalCategorySelectionCurrent(
                        actionNumber = actionNumber,
                        access = access,
                        catalog = catalog,
                        catalogActionNumber = catalogActionNumber,
                        connectionId = connectionId,
                        generation = generation,
                        liveScreen = liveCatalogScreen,
                        moviesScreen = moviesScreen,
                        seriesScreen = seriesScreen,
                    )
                ) {
                    selectRequest()
                }
            }
            ParentalDecision.RequiresPin -> {
                if (
                    isParentalCategorySelectionCurrent(
                        actionNumber = actionNumber,
                        access = access,
                        catalog = catalog,
                        catalogActionNumber = catalogActionNumber,
                        connectionId = connectionId,
                        generation = generation,
                        liveScreen = liveCatalogScreen,
                        moviesScreen = moviesScreen,
                        seriesScreen = seriesScreen,
                    )
                ) {
                    pendingParentalAction.value = action
                }
            }
            // With no usable identity or security, the selection is dropped and no PIN prompt is
            // shown.
            ParentalDecision.UnresolvedIdentity,
            ParentalDecision.SecurityUnavailable,
            -> Unit
        }
    }
}

private fun openCategoryManager(
    preferencesGateway: ForgeCategoryPreferencesGateway?,
    liveCatalogPresenter: LiveCatalogPresenter,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    categoryManagerRoute: MutableState<ForgeCategoryManagementRoute?>,
    pendingCategoryManagerCatalog: MutableState<Pair<CategoryCatalog, String>?>,
    reloadCatalogs: MutableState<Boolean>,
    row: ConnectionRow,
    initialCatalog: CategoryCatalog? = null,
    initialCategoryId: String? = null,
) {
    // Only one manager route exists at a time. Without a preferences gateway the manager never
    // opens.
    if (preferencesGateway == null || readCategoryManagementRoute(categoryManagerRoute) != null) return
    val connectionId = row.id
    val catalogs = forgeCategoryManagerSources(
        row.type,
        listOfNotNull(
            liveCatalogPresenter.originalCategories(connectionId)?.let { forgeLiveCategorySource(it) },
            moviesPresenter.originalCategories(connectionId)?.let { forgeMoviesCategorySource(it) },
            seriesPresenter.originalCategories(connectionId)?.let { forgeSeriesCategorySource(it) },
        ),
    )
    // An initial category must exist in its catalog and must not be virtual.
    if (initialCatalog != null && catalogs.none { source ->
            source.catalog == initialCatalog &&
                source.categories.any { category ->
                    category.id == initialCategoryId && !category.isVirtual
                }
        }
    ) {
        // A catalog given with a null category id never matches, so nothing opens.
        return
    }
    // Leftover return or reload state is cleared so that the close step starts from a clean slate.
    writePendingCategory(pendingCategoryManagerCatalog, null)
    writeReloadFlag(reloadCatalogs, false)
    writeCategoryManagementRoute(
        categoryManagerRoute,
        ForgeCategoryManagementRoute(
            connectionId = connectionId,
            displayName = row.displayName,
            connectionType = row.type,
            catalogs = catalogs,
            initialCatalog = initialCatalog,
            initialCategoryId = initialCategoryId,
        ),
    )
}

internal fun manageCatalogCategory(
    homeState: State<HomeState>,
    connectionScreen: MutableState<ConnectionScreen>,
    preferencesGateway: ForgeCategoryPreferencesGateway?,
    liveCatalogPresenter: LiveCatalogPresenter,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    categoryManagerRoute: MutableState<ForgeCategoryManagementRoute?>,
    pendingCategoryManagerCatalog: MutableState<Pair<CategoryCatalog, String>?>,
    reloadCatalogs: MutableState<Boolean>,
    connectionId: ConnectionId,
    catalog: CategoryCatalog,
    categoryId: String,
) {
    // The home state supplies the row only when it belongs to this connection. Otherwise the
    // profile list is searched, and an unknown id does nothing.
    val ready = (readHomeState(homeState) as? HomeState.Ready)
        ?.takeIf { it.connectionId == connectionId }
    val row = if (ready != null) {
        ConnectionRow(connectionId, ready.connectionName, ready.connectionType, null)
    } else {
        (readConnectionScreen(connectionScreen) as? ConnectionScreen.List)
            ?.profiles
            ?.firstOrNull { it.id == connectionId }
    } ?: return
    openCategoryManager(
        preferencesGateway,
        liveCatalogPresenter,
        moviesPresenter,
        seriesPresenter,
        categoryManagerRoute,
        pendingCategoryManagerCatalog,
        reloadCatalogs,
        row,
        catalog,
        categoryId,
    )
}

internal fun closeCategoryManager(
    categoryManagerRoute: MutableState<ForgeCategoryManagementRoute?>,
    pendingCategoryManagerCatalog: MutableState<Pair<CategoryCatalog, String>?>,
    reloadCatalogs: MutableState<Boolean>,
) {
    val route = readCategoryManagementRoute(categoryManagerRoute) ?: return
    val catalog = route.initialCatalog
    val categoryId = route.initialCategoryId
    // A manager opened on a specific category hands that category back as pending so it can be
    // reselected. Otherwise the catalogs are flagged for a full reload.
    if (catalog != null && categoryId != null) {
        writePendingCategory(pendingCategoryManagerCatalog, catalog to categoryId)
    } else {
        writeReloadFlag(reloadCatalogs, true)
    }
    // The route is cleared last, after the pending category or reload flag has been set.
    writeCategoryManagementRoute(categoryManagerRoute, null)
}
