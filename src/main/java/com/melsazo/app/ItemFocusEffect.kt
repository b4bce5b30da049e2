/*
 * Registers a row's focus requester in the shared map under the row key, replacing any earlier
 * one, and returns a disposable that unregisters it when the effect leaves.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

private class ItemFocusEffect(
    private val itemFocus: HashMap<String, FocusRequester>,
    private val row: ForgeCollectionItemRow,
    private val requester: FocusRequester
) : (DisposableEffectScope).() -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        itemFocus[row.key] = requester
        return ItemFocusDisposable(itemFocus, row, requester)
    }
}
