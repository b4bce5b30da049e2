package com.melsazo.app

/**
 * What the status slot of one explorer row renders: at most one label per row.
 */
enum class ZapRowStatus {
    /**
     * Ordinals follow this declaration order, so reordering changes ordinal and compareTo results.
     */
    Requested,
    Guide,
    Name,
}
