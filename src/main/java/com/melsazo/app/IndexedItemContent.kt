/*
 * Renders the grid cell at a given index as a LibraryCard, acting as the item-content lambda of a
 * lazy grid of user collections. Each cell registers its FocusRequester in the shared cardFocus
 * map under the collection id for as long as it stays composed. Focus, move-session and menu state
 * are read and written through the passed MutableState holders, so writes reach whoever owns them.
 * While a reorder session exists, clicks and long-clicks are ignored.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

private class IndexedItemContent(
    private val items: List<UserCollection>,
    private val cardFocus: HashMap<CollectionId, FocusRequester>,
    private val moving: ForgeReorderSession<CollectionId>?,
    private val catalog: ForgeCollectionCatalog,
    private val focusedIdDelegate: MutableState<CollectionId?>,
    private val moveSessionDelegate: MutableState<ForgeReorderSession<CollectionId>?>,
    private val onOpenCollection: (CollectionId) -> Unit,
    private val menuDelegate: MutableState<LibraryMenu?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    private var focusedId by focusedIdDelegate
    private var moveSession by moveSessionDelegate
    private var menu by menuDelegate
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val collection = items[index]
        // Keyed by id, so a slot reused for another collection gets a new requester.
        val focusRequester = remember(collection.id) { FocusRequester() }
        DisposableEffect(collection.id) {
            cardFocus[collection.id] = focusRequester
            onDispose {
                // The identity check stops a disposed cell from removing a requester that a newer
                // cell for the same id has registered.
                if (cardFocus[collection.id] === focusRequester) cardFocus.remove(collection.id)
            }
        }
        // Uses the session passed at construction; the click handlers instead read moveSession
        // when they fire.
        val isMoving = moving?.key == collection.id
        LibraryCard(
            collection = collection,
            catalog = catalog,
            isMoving = isMoving,
            isAnotherMoving = moving != null && !isMoving,
            onFocusChanged = remember(focusedIdDelegate, collection.id) { { focusedId = collection.id } },
            onClick = remember(moveSessionDelegate, onOpenCollection, collection) { {
                if (moveSession == null) onOpenCollection(collection.id)
            } },
            onLongClick = remember(moveSessionDelegate, collection) { { input ->
                if (moveSession == null) {
                    // Stores which collection and which input opened the menu.
                    menu = LibraryMenu(collection.id, input)
                }
            } },
            modifier = Modifier
                .focusRequester(focusRequester)
                .then(if (LocalForgeReduceMotion.current) {
                    // Reduced motion: no fade or placement animation.
                    with(scope) { Modifier.animateItem(null, null, null) }
                } else {
                    with(scope) { Modifier.animateItem() }
                }),
        )
    }
}
