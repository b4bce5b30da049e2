/*
 * Renders one recent live channel card per lazy list index, pairing a remembered open action with
 * a focus modifier built from shared requesters, key holder and focused-card state.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem
import com.melsazo.app.shared.presentation.home.HomeState

/**
 * Every card drawn by invoke shares one requester map, key holder and focused-card state. The
 * items list is indexed, while state.recentlyWatched only decides which card gets the rail flag.
 */
internal class RecentItemContent(
    private val items: List<HomeRecentLiveItem>,
    private val callbacks: ForgeCinematicHomeCallbacks,
    private val state: HomeState.Ready,
    private val requesters: MutableMap<String, FocusRequester>,
    private val holder: FocusKeyHolder,
    private val focusedCard: MutableState<String?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because an out-of-range index throws.
        val item = items[index]

        // Keyed on callbacks and item, so recomposing with the same pair reuses one action object.
        val onOpen = remember(callbacks, item) {
            OpenRecentLiveAction(
                callbacks = callbacks,
                item = item
            )
        }

        // railEnabled is true only for the very instance that is first in state.recentlyWatched,
        // compared by identity, and first() requires that list to be non-empty. selected is always
        // true here.
        ChannelCard(
            item = item,
            onClick = onOpen,
            modifier = Modifier.cardFocus(
                requesters = requesters,
                focusKeys = holder,
                focusedCardKeyState = focusedCard,
                callbacks = callbacks,
                key = item.stableKey,
                railEnabled = item === state.recentlyWatched.first(),
                selected = true
            )
        )
    }
}
