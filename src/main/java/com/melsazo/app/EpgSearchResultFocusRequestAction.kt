/*
 * Marks a result as focused in the shared key and index state, then moves focus to the action
 * requester.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.epg.search.EpgSearchResultItem

/** Records the focused result and moves focus to the action requester. */
internal class EpgSearchResultFocusRequestAction(
    private val item: EpgSearchResultItem,
    private val index: Int,
    private val scope: ColumnScope,
    private val focusedKey: MutableState<String?>,
    private val focusedIndex: MutableIntState,
    private val actionRequester: FocusRequester,
) : () -> Unit {
    /**
     * State is written before the request, so the result stays recorded even if the focus request
     * fails.
     */
    override fun invoke() {
        focusedKey.value = epgSearchKey(item)
        focusedIndex.intValue = index
        // Any throwable from requestFocus is caught, so a failed request never escapes this
        // action.
        try {
            actionRequester.requestFocus()
        } catch (_: Throwable) {
            // Focus request failures are ignored.
        }
    }
}
