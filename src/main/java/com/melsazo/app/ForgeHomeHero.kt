package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeContinueWatchingItem
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

/** What the Forge home hero is rendering. Exactly one state at a time. */
internal sealed interface ForgeHomeHero {
    /**
     * The key is fixed per variant, not per item, so two Live heroes with different items share
     * one key.
     */
    val primaryKey: String

    data object Entry : ForgeHomeHero {
        override val primaryKey = "hero:entry"
    }

    data class Live(val item: HomeRecentLiveItem) : ForgeHomeHero {
        override val primaryKey = "hero:live"
    }

    data class Resume(val item: HomeContinueWatchingItem) : ForgeHomeHero {
        override val primaryKey = "hero:resume"
    }
}
