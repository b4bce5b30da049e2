/*
 * Registers a row's focus requester under the row id in a shared map for the lifetime of a
 * DisposableEffect, and removes it again on dispose.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

private class RowFocusRegistrar(
    private val rowFocus: HashMap<String, FocusRequester>,
    private val row: ForgeLockRow,
    private val requester: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Overwrites any requester that an earlier registration left under the same id.
        rowFocus[row.id] = requester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Registrierung nur loeschen, wenn sie noch zu diesem Requester gehoert.
                if (rowFocus[row.id] == requester) {
                    rowFocus.remove(row.id)
                }
            }
        }
    }
}
