/*
 * Runs when a Compose disposable effect ends: removes this requester under its key from the shared
 * registry, then calls the change callback, which therefore sees the registry without this entry.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry

class GuideFocusDisposable(
    private val registry: GuideFocusRegistry<FocusRequester>,
    private val key: GuideFocusKey,
    private val requester: FocusRequester,
    private val onRegistryChanged: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        registry.unregister(key, requester)
        onRegistryChanged()
    }
}
