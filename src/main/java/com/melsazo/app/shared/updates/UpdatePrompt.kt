/*
 * Result of updatePrompt: no prompt, or an optional or required prompt carrying the manifest.
 */
package com.melsazo.app.shared.updates

sealed interface UpdatePrompt {
    data object None : UpdatePrompt
    data class Optional(val manifest: UpdateManifest) : UpdatePrompt
    data class Required(val manifest: UpdateManifest) : UpdatePrompt
}
