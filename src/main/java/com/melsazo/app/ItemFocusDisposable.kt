/*
 * On dispose, removes the row's focus requester from the shared map only if it is still the one
 * registered.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class ItemFocusDisposable(
    private val itemFocus: HashMap<String, FocusRequester>,
    private val row: ForgeCollectionItemRow,
    private val requester: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        val registered = itemFocus[row.key]
        // The identity check keeps a newer requester under the same key from being removed.
        if (registered === requester) itemFocus.remove(row.key)
    }
}
