/*
 * Cached manifest, last valid check time and last prompt, all nullable.
 */
package com.melsazo.app.shared.updates

data class UpdateCache(
    val manifest: UpdateManifest? = null,
    val lastValidCheckAt: Long? = null,
    val lastPromptedVersionCode: Int? = null,
    val lastPromptedAt: Long? = null,
)
