package com.melsazo.app

import com.melsazo.app.shared.epg.GuideFocusKey

/**
 * Private to this file; keeps a focus key with the generation it belongs to.
 */
private data class PendingGuideFocus(
    val generation: String,
    val key: GuideFocusKey,
)
