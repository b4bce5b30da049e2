package com.melsazo.app.settings

/** A language change can be applied right away only while no playback is active. */
object ForgeLanguageApplyPolicy {
    /**
     * A pure check with no side effects; callers supply the playback state.
     */
    fun canApplyNow(playbackActive: Boolean): Boolean = !playbackActive
}
