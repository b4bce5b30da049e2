/*
 * Moves focus on the cinematic home screen to a resolved card key after scrolling whichever row
 * holds that card into view, then records the refocus key in the holder so repeat calls can bail
 * out.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeState

internal suspend fun restoreCinematicFocus(
    holder: FocusKeyHolder,
    refocusKey: Any?,
    keys: Set<String>,
    feature: ForgeHomeHero,
    continueItems: List<HomeContinueWatchingItem>,
    homeState: HomeState.Ready,
    historyRefocusAllowed: State<() -> Boolean>,
    continueState: LazyListState,
    recentState: LazyListState,
    requesters: MutableMap<String, FocusRequester>,
) {
    // Already restored for this refocus key: only continue when the held key is gone and history refocus is allowed.
    val isRestoring = holder.restored && holder.refocusKey == refocusKey
    if (isRestoring && (keys.contains(holder.key) || !historyRefocusAllowed.value())) return
    val startKey = holder.key
    val key = resolveCinematicHomeFocusKey(startKey, keys, feature.primaryKey)
    val continueIndex = continueItems.indexOfFirst { it.stableKey == key }
    if (continueIndex >= 0) continueState.scrollToItem(continueIndex)
    val recentIndex = homeState.recentlyWatched.indexOfFirst { it.stableKey == key }
    if (recentIndex >= 0) {
        recentState.scrollToItem(recentIndex)
    }
    // Waits one frame so the scrolled rows can lay out before focus is requested.
    withFrameNanos {}
    // On a repeat restore, focus only moves if the held key did not change while suspended and
    // history refocus is still allowed.
    if (!isRestoring || (holder.key == startKey && historyRefocusAllowed.value())) {
        // A failing focus request is swallowed, and the holder is still marked as restored for
        // this refocus key.
        runCatching { requesterFor(requesters, key).requestFocus() }
        holder.restored = true
        holder.refocusKey = refocusKey
    }
}
