/*
 * Stores which result holds focus, as its epgSearchKey string and its list index, in two shared
 * state holders.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.search.EpgSearchResultItem

/** Records the key and index of the focused result. */
internal class EpgSearchResultFocusAction(
    private val item: EpgSearchResultItem,
    private val index: Int,
    private val focusedKey: MutableState<String?>,
    private val focusedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Key and index are set together, so afterwards both name this result.
        focusedKey.value = epgSearchKey(item)
        focusedIndex.intValue = index
    }
}
