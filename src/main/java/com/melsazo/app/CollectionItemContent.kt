/*
 * Renders one grid cell of a collection from a lazy-grid scope and an index. It looks up the row
 * and gives it a focus requester that is registered in itemFocus by key. It works out the row's
 * reorder role from the current session and hands everything to CollectionItemCard. Focus, the
 * move session and the item menu are shared MutableState holders that the card's callbacks write
 * to. The index must lie within items, or the lookup throws.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * The moving session is read once when the instance is built, while moveSession is the live holder
 * that clicks and actions update, so a changed session reaches the rows only through a new
 * instance.
 */
class CollectionItemContent(
    private val items: List<ForgeCollectionItemRow>,
    private val itemFocus: HashMap<String, FocusRequester>,
    private val moving: ForgeReorderSession?,
    private val catalog: ForgeCollectionCatalog,
    private val focusedKey: MutableState<String?>,
    private val moveSession: MutableState<ForgeReorderSession?>,
    private val feedback: ForgeCollectionFeedback,
    private val unavailableText: String,
    private val callbacks: ForgeCollectionItemCallbacks,
    private val itemHasFocus: MutableState<Boolean>,
    private val itemMenu: MutableState<ForgeCollectionItemRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on item.key, so a row keeps its requester when its index shifts and gets a fresh
        // one when a different item lands at this index.
        val focusRequester = remember(item.key) { FocusRequester() }
        // Registers this item's requester so the screen can restore focus to it by key.
        DisposableEffect(item.key) {
            itemFocus[item.key] = focusRequester
            onDispose {
                // The entry is removed only if it still holds this requester, so a newer
                // composition that already registered the same key keeps its entry.
                if (itemFocus[item.key] === focusRequester) itemFocus.remove(item.key)
            }
        }
        val isMoving = moving?.key == item.key
        // Example: if the session's key is "a", row "a" is isMoving and every other row is
        // isSource; with no session both are false.
        val isSource = moving != null && !isMoving
        val reduceMotion = LocalForgeReduceMotion.current
        val modifier = Modifier.focusRequester(focusRequester).then(
            with(scope) {
                if (reduceMotion) {
                    // Null specs switch off the fade and placement animations while keeping the
                    // same modifier chain.
                    Modifier.animateItem(fadeInSpec = null, placementSpec = null, fadeOutSpec = null)
                } else {
                    Modifier.animateItem()
                }
            }
        )
        CollectionItemCard(
            item = item,
            catalog = catalog,
            isMoving = isMoving,
            isSource = isSource,
            onFocused = {
                focusedKey.value = item.key
                itemHasFocus.value = true
            },
            onClick = { moveOrOpen(item, moveSession, feedback, unavailableText, callbacks) },
            onAction = { action -> handleCollectionItemAction(item, action, moveSession, itemMenu) },
            modifier = modifier,
        )
    }
}
