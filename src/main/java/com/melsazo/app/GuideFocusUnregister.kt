/*
 * Dispose callback that removes a focus requester from the guide's focus registry under its key
 * and then reports that the registry changed.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry

private class GuideFocusUnregister(
    private val registry: GuideFocusRegistry<FocusRequester>,
    private val key: GuideFocusKey,
    private val requester: FocusRequester,
    private val onRegistryChanged: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        registry.unregister(key, requester)
        // Runs after unregistering, so the callback sees the registry without this entry.
        onRegistryChanged()
    }
}
