/*
 * Shows a full-screen dialog for managing one connection's categories. It first offers a catalog
 * picker and then hands off to ForgeCinematicCategoryManager once a catalog is chosen. Catalogs
 * that already have a source open at once. Others are fetched through the load callback, and the
 * row description shows the loading or failed state. All dialog state is keyed on the route, so a
 * new route resets the sources, the selection and the progress. A separate modifier adds a
 * long-press context menu whose single action opens category management.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Carries the connection, its sources already loaded, and optionally a catalog and a category to
 * open first.
 */
internal data class ForgeCategoryManagementRoute(
    val connectionId: ConnectionId,
    val connectionName: String,
    val connectionType: ConnectionType,
    val sources: List<ForgeCategoryManagerSource>,
    val initialCatalog: CategoryCatalog? = null,
    val initialCategoryId: String? = null,
)

@Composable
internal fun ForgeCategoryManagementDialog(
    route: ForgeCategoryManagementRoute,
    preferences: ForgeCategoryPreferencesGateway,
    load: suspend (ConnectionId, CategoryCatalog) -> ForgeCategoryManagerSource?,
    backEnabled: Boolean,
    onBack: () -> Unit,
) {
    /**
     * Sources pass through forgeCategoryManagerSources with the connection type here and again
     * after each successful load, so the manager gets the processed list.
     */
    var sources by remember(route) {
        mutableStateOf(forgeCategoryManagerSources(route.connectionType, route.sources))
    }
    /**
     * A non-null initialCatalog skips the picker and opens the manager straight away.
     */
    var selected by remember(route) { mutableStateOf(route.initialCatalog) }
    /**
     * Only one catalog loads at a time, because row clicks are ignored while this is non-null.
     */
    var loading by remember(route) { mutableStateOf<CategoryCatalog?>(null) }
    /**
     * Holds the last catalog whose load returned null or threw, and is cleared when a new load
     * starts.
     */
    var failed by remember(route) { mutableStateOf<CategoryCatalog?>(null) }
    val scope = rememberCoroutineScope()
    /**
     * Back press and outside taps are disabled here, so back goes only through the BackHandler,
     * which honours backEnabled.
     */
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        BackHandler(enabled = backEnabled, onBack = onBack)
        Box(Modifier.fillMaxSize().background(ForgeCinematicColors.bg), contentAlignment = Alignment.TopStart) {
            // Copied to a local val so that it smart-casts to non-null, which the delegated state
            // property cannot do.
            val current = selected
            if (current != null) {
                ForgeCinematicCategoryManager(
                    connectionId = route.connectionId,
                    connectionName = route.connectionName,
                    sources = sources,
                    preferences = preferences,
                    onBack = onBack,
                    initialCatalog = current,
                    initialCategoryId = route.initialCategoryId,
                )
                // Returns early so that the picker below is not composed while the manager is
                // shown.
                return@Dialog
            }
            ForgeTvCinematicTheme(reduceMotion = LocalForgeGeneralPreferences.current.reduceMotion) {
                val firstFocus = remember { FocusRequester() }
                // Only the row at index 0 gets firstFocus, so focus starts on the first catalog.
                LaunchedEffect(firstFocus) { requestAfterFrame(firstFocus) }
                Column(
                    Modifier.fillMaxSize()
                        .padding(horizontal = ForgeCinematicSpacing.safeHorizontal, vertical = ForgeCinematicSpacing.safeVertical),
                    verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s16),
                ) {
                    Text(stringResource(R.string.settings_manage_categories), style = ForgeCinematicType.headline)
                    Text(route.connectionName, style = ForgeCinematicType.body)
                    // One row for each catalog the connection type allows. A row is available when
                    // a source for that catalog is already held. For example, with a Live source
                    // only, Movies and Series read not loaded until they are clicked.
                    forgeAvailableCategoryCatalogs(route.connectionType).forEachIndexed { index, catalog ->
                        val available = catalog in sources.map { it.catalog }
                        SettingRow(
                            title = when (catalog) {
                                CategoryCatalog.Live -> stringResource(R.string.nav_live_tv)
                                CategoryCatalog.Movies -> stringResource(R.string.nav_movies)
                                CategoryCatalog.Series -> stringResource(R.string.nav_series)
                            },
                            modifier = if (index == 0) Modifier.focusRequester(firstFocus) else Modifier,
                            description = when {
                                // Description precedence: loading first, then failed, then nothing
                                // when available, otherwise not loaded.
                                loading == catalog -> stringResource(R.string.category_catalog_loading)
                                failed == catalog -> stringResource(R.string.category_catalog_failed)
                                available -> null
                                else -> stringResource(R.string.category_catalog_not_loaded)
                            },
                            onClick = {
                                if (loading != null) return@SettingRow
                                if (available) selected = catalog else {
                                    loading = catalog
                                    failed = null
                                    scope.launch {
                                        // CancellationException is rethrown so that cancelling the
                                        // scope when the dialog leaves composition stops the
                                        // coroutine. Any other exception counts as a failed load,
                                        // the same as a null result.
                                        val source = try { load(route.connectionId, catalog) } catch (cause: CancellationException) { throw cause } catch (failure: Exception) { null }
                                        // Cleared before the outcome is applied, which re-enables
                                        // row clicks whether or not the load succeeded.
                                        loading = null
                                        if (source == null) failed = catalog else {
                                            // The new source is appended and the list processed
                                            // again before selecting, so the manager opens with
                                            // that source included.
                                            sources = forgeCategoryManagerSources(route.connectionType, sources + source)
                                            selected = catalog
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Without onManage this is a plain button click. With it, a long press opens a one-action menu
 * that leads to category management.
 */
@Composable
fun Modifier.categoryManagementPressable(
    title: String,
    id: String,
    onClick: () -> Unit,
    onManage: (() -> Unit)?,
): Modifier {
    // On this path no menu state is remembered and long presses are not handled.
    if (onManage == null) return clickable(onClick = onClick, role = Role.Button)

    // Null means the menu is closed. The menu state is keyed on id, so a different id drops any
    // open menu.
    var contextMenu by remember(id) { mutableStateOf<TvContextMenuInputState?>(null) }
    val manageLabel = stringResource(R.string.settings_manage_categories)

    contextMenu?.let { state ->
        ForgeCinematicActionMenu(
            eyebrow = stringResource(R.string.category_manager_menu_eyebrow),
            title = title,
            focusKey = id,
            initialInputState = state,
            onDismiss = { contextMenu = null },
            actions = listOf(
                ForgeCinematicMenuAction(manageLabel, {
                    // The menu is closed before onManage runs, so it does not remain open
                    // afterwards.
                    contextMenu = null
                    onManage()
                }),
            ),
        )
    }

    // A long press stores the input state it receives, which makes the menu above compose on the
    // next recomposition.
    return forgeTvRowPressable(
        onClick = onClick,
        onLongClick = { state -> contextMenu = state },
        longClickLabel = manageLabel,
    )
}
