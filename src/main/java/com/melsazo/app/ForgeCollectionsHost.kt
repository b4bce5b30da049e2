/*
 * Picks between the collections library and a single collection's detail depending on whether the
 * route carries a detail id. It turns each screen's callbacks into route transforms passed to
 * `update`. Back presses go to `consumeBack` first and fall through to `exit`, or to a return to
 * the library, only when it returns false.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.melsazo.app.shared.preferences.collections.CollectionItemRef

/**
 * Top-level Collections host: shows either the collections library or a single collection's
 * detail, depending on the route. Back presses are offered to [consumeBack] first.
 */
@Composable
fun ForgeCollectionsHost(
    route: ForgeCollectionsRoute,
    gateway: ForgeCollectionsGateway,
    catalog: ForgeCollectionCatalog,
    update: ((ForgeCollectionsRoute) -> ForgeCollectionsRoute) -> Unit,
    exit: () -> Unit,
    openItem: (CollectionItemRef) -> Unit,
    consumeBack: () -> Boolean,
    modifier: Modifier = Modifier,
) {
    // A null detailId selects the library, and any non-null id opens that collection's detail.
    val detailId = route.detailId
    if (detailId == null) {
        ForgeCinematicCollectionsLibrary(
            connectionId = route.connectionId,
            connectionName = route.connectionName,
            connectionType = route.connectionType,
            gateway = gateway,
            catalog = catalog,
            onOpenCollection = remember(update) { { id -> update { it.openCollection(id) } } },
            onBack = remember(consumeBack, exit) {
                {
                    // From the library, an unconsumed back press leaves Collections entirely
                    // through `exit`.
                    if (!consumeBack()) {
                        exit()
                    }
                }
            },
            modifier = modifier,
            initialCollectionId = route.focusCollectionId,
        )
    } else {
        ForgeCinematicCollectionDetail(
            connectionId = route.connectionId,
            connectionType = route.connectionType,
            collectionId = detailId,
            gateway = gateway,
            catalog = catalog,
            callbacks = ForgeCollectionItemCallbacks(
                remember(update, openItem) {
                    { ref ->
                        update { it.leaveToItem(ref) }
                        // The route records leaving toward `ref` before `openItem` runs, so that
                        // transform is requested first.
                        openItem(ref)
                    }
                },
                remember(update, openItem) {
                    { ref ->
                        update { it.leaveToItem(ref) }
                        // This second callback does the same as the first: it records the item in
                        // the route, then opens it.
                        openItem(ref)
                    }
                },
            ),
            onBack = remember(consumeBack, update) {
                {
                    // In detail, an unconsumed back press returns to the library instead of
                    // exiting.
                    if (!consumeBack()) {
                        update { it.backToLibrary() }
                    }
                }
            },
            modifier = modifier,
            onDeleted = remember(update) { { update { it.afterDeleted() } } },
            focusItem = route.focusItem,
            filterName = route.filterName,
            onFilter = remember(update) { { name -> update { it.withFilter(name) } } },
        )
    }
}
