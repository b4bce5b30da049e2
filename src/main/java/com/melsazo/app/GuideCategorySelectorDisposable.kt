/*
 * Cleanup for the category selector's disposable effect. It calls cancel on the focus session,
 * then clears the focus registry, then increments registryVersion so anything reading that state
 * learns that the registry changed.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideFocusRegistry

internal class GuideCategorySelectorDisposable(
    private val focusSession: GuideCategoryFocusSession,
    private val focusRegistry: GuideFocusRegistry<FocusRequester>,
    private val registryVersion: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        focusSession.cancel()
        focusRegistry.clear()
        registryVersion.intValue = registryVersion.intValue + 1
    }
}
