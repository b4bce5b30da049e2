package com.melsazo.app

class ForgeSettingsEntryHandle {
    /**
     * Null until the page registers it; requestFocus then returns false.
     */
    internal var action: (() -> Unit)? = null
    /** Hands keyboard/DPAD focus to the entry element rendered on the active Settings page. */
    fun requestFocus(): Boolean = action?.let { it(); true } ?: false
}
