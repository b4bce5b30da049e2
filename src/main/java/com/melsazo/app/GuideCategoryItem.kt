/*
 * Renders one category row of the guide rail for a lazy list index and records which category
 * gained focus. The row's focus requester is registered under a category focus key, the click
 * calls select with the entry, and a focus listener passes focus gains to the focus session and
 * the shared focusedCategoryId state.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry

/** Category rail row; its focus requester is registered via [rememberRegisteredGuideFocusRequester]. */
internal data class GuideCategoryItem(
    val items: List<GuideCategoryEntry>,
    val focusRegistry: GuideFocusRegistry,
    val select: (GuideCategoryEntry) -> Unit,
    val focusedCategoryId: MutableState<String?>,
    val focusSession: GuideCategoryFocusSession,
    val activeCategoryId: LiveCategoryId?,
    val registryVersion: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Called once per lazy list index; index must lie within items, or items[index] throws.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val focusKey = GuideFocusKey.Category(entry.id)
        // The callback passed here adds 1 to registryVersion each time it is invoked; it is
        // remembered once, so the same instance is kept across recompositions.
        val focusRequester = rememberRegisteredGuideFocusRequester(
            focusKey,
            focusRegistry,
            remember { { registryVersion.intValue += 1 } },
        )
        // The label joins name and count, so an entry named News with 12 channels shows "News
        // (12)"; the row is drawn selected only when its id equals activeCategoryId.
        ForgeTvButton(
            text = "${entry.displayName} (${entry.channelCount})",
            onClick = remember(select, entry) { { select(entry) } },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged(remember(focusedCategoryId, entry, focusSession) {
                    // The listener is remembered against its three inputs, so a new one is built
                    // only when one of them changes.
                    GuideCategoryFocusChange(
                        entry,
                        focusSession,
                        focusedCategoryId,
                    )
                }),
            selected = entry.id == activeCategoryId,
            compact = true,
            focusedScale = 1.0f,
        )
    }
}

internal data class GuideCategoryFocusChange(
    val entry: GuideCategoryEntry,
    val focusSession: GuideCategoryFocusSession,
    val focusedCategoryId: MutableState<String?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Only gaining focus acts; losing focus leaves the session and focusedCategoryId as they
        // were, so they still name the last focused category.
        if (focusState.isFocused) {
            focusSession.onCategoryFocused(entry.id)
            focusedCategoryId.value = entry.id.value
        }
    }
}
