/*
 * Maps a card id to its focus requester while the effect is active, and unmaps it on dispose.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import java.util.HashMap

private class CardFocusEffect(
    private val cardFocus: HashMap<String, FocusRequester>,
    private val id: String,
    private val requester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(
        scope: DisposableEffectScope
    ): DisposableEffectResult {
        cardFocus[id] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Removes the entry only if it is still this requester, so a later registration
                // under the same id survives this disposal.
                if (cardFocus[id] === requester) cardFocus.remove(id)
            }
        }
    }
}
