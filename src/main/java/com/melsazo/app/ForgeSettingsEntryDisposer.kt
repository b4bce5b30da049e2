/*
 * On dispose, clears the entry handle's action by setting it to null.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult

class ForgeSettingsEntryDisposer(private val entry: ForgeSettingsEntryHandle) : DisposableEffectResult {
    override fun dispose() {
        entry.action = null
    }
}
