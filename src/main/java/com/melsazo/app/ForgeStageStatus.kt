package com.melsazo.app

/** | Render state for one current-account stage line. */
internal enum class ForgeStageStatus {
    Pending,
    Active,
    Done,
    /**
     * Unavailable is a state of its own, not a kind of Done.
     */
    Unavailable,
}
