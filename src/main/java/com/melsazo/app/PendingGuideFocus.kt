package com.melsazo.app

import com.melsazo.app.shared.epg.GuideFocusKey

/**
 * Keeps a focus key with the generation it belongs to.
 */
internal data class PendingGuideFocus(
    val generation: String,
    val key: GuideFocusKey,
)
