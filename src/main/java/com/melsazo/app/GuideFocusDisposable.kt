/*
 * Cleanup that runs when the guide's disposable effect leaves composition. It cancels the focus
 * session, clears the registry of focus requesters, and then bumps the registry version.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideFocusRegistry

class GuideFocusDisposable(
    private val focusSession: GuideCategoryFocusSession,
    private val focusRegistry: GuideFocusRegistry<FocusRequester>,
    private val registryVersion: MutableIntState,
) : DisposableEffectResult {
    override fun dispose() {
        focusSession.cancel()
        focusRegistry.clear()
        // Incrementing the state lets Compose readers of the version see that the registry was
        // cleared.
        registryVersion.value += 1
    }
}
