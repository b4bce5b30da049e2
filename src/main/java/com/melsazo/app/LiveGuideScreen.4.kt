package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusRegistry

// Creates a focus requester for a guide key, registers it with the registry while composed,
// and runs the callback whenever the registration changes.
@Composable
private fun rememberRegisteredGuideFocusRequester(
    key: GuideFocusKey,
    registry: GuideFocusRegistry<FocusRequester>,
    onRegistryChanged: () -> Unit,
): FocusRequester {
    // A changed key creates a new requester and restarts the effect.
    val requester = remember(key) { FocusRequester() }
    DisposableEffect(key, requester) {
        registry.register(key, requester)
        onRegistryChanged()
        onDispose {
            // Passes this requester as current with a null replacement, so disposal need not clear
            // a newer registration under the same key.
            registry.registerIfCurrent(key, current = requester, replacement = null)
            onRegistryChanged()
        }
    }
    return requester
}
