package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryAvailability
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideCategoryInitialFocus
import com.melsazo.app.shared.epg.GuideCategoryInitialTarget
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry
import kotlinx.coroutines.flow.first

/*
 * GuideCategorySelector composable: builds the remembered focus state,
 * derives the visible category list and runs the effects that move focus
 * to the initial or pending category, then shows the selector dialog.
 */
@Composable
fun GuideCategorySelector(
    openGeneration: Int,
    allCategories: List<GuideCategoryEntry>,
    originalNames: Map<LiveCategoryId, String>,
    categoriesAvailability: GuideCategoryAvailability,
    activeCategoryId: LiveCategoryId?,
    listState: LazyListState,
    dismiss: () -> Unit,
    select: (LiveCategoryId) -> Unit
) {
    val registry = remember { GuideFocusRegistry<FocusRequester>() }
    val focusSession = remember { GuideCategoryFocusSession() }
    val closeFocus = remember { FocusRequester() }
    val titleFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    // Keyed on openGeneration so each reopen starts with an empty query. The registry, session and
    // requesters above are not keyed and persist across opens.
    var query by remember(openGeneration) { mutableStateOf("") }
    var focusGeneration by remember { mutableIntStateOf(0) }
    var scrollGeneration by remember { mutableIntStateOf(0) }
    var focusedCategoryId by remember(openGeneration) { mutableStateOf<LiveCategoryId?>(null) }
    // Category waiting to receive focus once its row is visible and registered.
    var pendingCategoryId by remember(openGeneration) { mutableStateOf<LiveCategoryId?>(null) }
    // Set only when a category row accepted focus. Until then the initial-focus effect keeps
    // re-resolving its target.
    var initialFocusApplied by remember(openGeneration) { mutableStateOf(false) }
    val labelAll = stringResource(R.string.live_category_all)
    val labelFavorites = stringResource(R.string.nav_favorites)
    val labelRecents = stringResource(R.string.live_category_recent)
    val queryState = query
    val categories = remember(allCategories, originalNames, queryState, labelAll, labelFavorites, labelRecents) {
        filterGuideCategories(allCategories, originalNames, queryState) {
            guideCategoryLabel(it, labelAll, labelFavorites, labelRecents)
        }
    }
    // Effects key on this id list, so a new filter result restarts them.
    val categoryIds = remember(categories) { categories.map(GuideCategoryEntry::id) }

    DisposableEffect(Unit) {
        onDispose {
            focusSession.cancel()
            registry.clearAll()
            // Effects keyed on focusGeneration restart when it changes.
            focusGeneration += 1
        }
    }

    LaunchedEffect(openGeneration, activeCategoryId, categoryIds, categoriesAvailability, queryState) {
        // While a filter is typed, focus is left where the user put it instead of jumping to the
        // active category.
        if (query.isNotEmpty()) return@LaunchedEffect
        // After initial focus, keep the user's focused row as long as it still appears in the
        // list.
        if (initialFocusApplied) {
            val focused = focusedCategoryId
            if (focused != null && focused in categoryIds) return@LaunchedEffect
        }
        // Clear any earlier target first so a stale id is never focused after re-resolving.
        pendingCategoryId = null
        when (val target = GuideCategoryInitialFocus.resolve(activeCategoryId, categories, categoriesAvailability)) {
            is GuideCategoryInitialTarget.Pending -> {
                focusSession.cancel()
                Unit
            }
            is GuideCategoryInitialTarget.Resolved -> {
                focusSession.cancel()
                pendingCategoryId = target.categoryId
            }
            GuideCategoryInitialTarget.Empty -> {
                focusSession.cancel()
                // With no categories at all, focus goes to the close button so the dialog is still
                // navigable.
                if (categoriesAvailability == GuideCategoryAvailability.CategoriesEmpty) {
                    requestFocusAfterComposition(closeFocus)
                }
            }
        }
    }

    LaunchedEffect(openGeneration, pendingCategoryId, categoryIds, focusGeneration) {
        val pending = pendingCategoryId ?: return@LaunchedEffect
        val pendingIndex = categoryIds.indexOf(pending)
        if (pendingIndex < 0) return@LaunchedEffect
        listState.revealCategory(pendingIndex)
        // Suspends until the scrolled-to row is laid out. Its focus requester only exists once it
        // is visible.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.any { it.index == pendingIndex }
        }.first { it }
        // Wait one more frame so the row has time to register in the registry.
        withFrameNanos { }
        // The pending id may have changed during the suspensions above.
        if (pendingCategoryId == pending) {
            val target = registry.find(GuideFocusKey.Category(pending))
            if (target != null) {
                // If no requester is registered yet, the pending id stays set and a later
                // focusGeneration change retries.
                initialFocusApplied = target.requestFocus()
                pendingCategoryId = null
            }
        }
    }

    LaunchedEffect(openGeneration, focusGeneration, scrollGeneration, categoryIds) {
        val request = focusSession.pending ?: return@LaunchedEffect
        // Requests are tagged with the open generation, and one from an earlier opening is
        // dropped.
        if (request.openGeneration != openGeneration) {
            focusSession.cancel()
            return@LaunchedEffect
        }
        val index = categoryIds.indexOf(request.categoryId)
        // The requested category has been filtered out of the list, so the request is abandoned.
        if (index < 0) {
            focusSession.cancel()
            return@LaunchedEffect
        }
        listState.revealCategory(index)
        withFrameNanos { }
        val target = registry.find(GuideFocusKey.Category(request.categoryId))
        if (target != null && focusSession.consumeWhenRegistered(openGeneration, request.categoryId)) {
            requestFocusAfterComposition(target)
        }
    }

    BackHandler { dismiss() }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            SelectorTitle(
                allCategories = allCategories,
                titleFocus = titleFocus,
                closeFocus = closeFocus,
                dismiss = dismiss
            )
        },
        title = {
            Text(stringResource(R.string.live_categories))
        },
        text = {
            SelectorBody(
                allCategories = allCategories,
                categoriesAvailability = categoriesAvailability,
                categories = categories,
                focusSession = focusSession,
                query = query,
                registry = registry,
                labelAll = labelAll,
                labelFavorites = labelFavorites,
                labelRecents = labelRecents,
                select = select,
                openGeneration = openGeneration,
                activeCategoryId = activeCategoryId,
                searchFocus = searchFocus,
                titleFocus = titleFocus,
                closeFocus = closeFocus,
                categoryIds = categoryIds,
                pendingCategoryId = pendingCategoryId,
                focusGeneration = focusGeneration,
                focusedCategoryId = focusedCategoryId,
                listState = listState,
                initialFocusApplied = initialFocusApplied,
                scrollGeneration = scrollGeneration
            )
        },
        shape = RoundedCornerShape(ForgeTvShapes.medium),
        containerColor = ForgeCinematicColors.surface1,
        titleContentColor = ForgeCinematicColors.text1,
        textContentColor = ForgeCinematicColors.text2
    )
}
