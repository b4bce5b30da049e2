package com.melsazo.app.shared.playback.zapping

import com.melsazo.app.shared.catalog.live.LiveCategoryId

/**
 * Scope held by ZapState, which defaults to All; only Category carries an id.
 */
sealed interface ZapScope {
    data object All : ZapScope
    /** A single category's channels; internal so it cannot be constructed from outside the module. */
    data class Category internal constructor(val id: LiveCategoryId) : ZapScope
    data object Favorites : ZapScope
}
