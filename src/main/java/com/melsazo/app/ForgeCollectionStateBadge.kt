package com.melsazo.app

/** The collection-state badge: none, or marked unavailable. */
internal enum class ForgeCollectionStateBadge {
    /**
     * No badge; Unavailable is the only other state.
     */
    None,
    Unavailable,
}
