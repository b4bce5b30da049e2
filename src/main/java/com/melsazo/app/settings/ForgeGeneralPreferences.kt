/*
 * Immutable snapshot of the four general toggles, each defaulting to its ForgeGeneralSetting
 * default. get and with map an enum value to its field, so callers read or change a toggle by
 * setting; with returns a copy and leaves the receiver unchanged.
 */
package com.melsazo.app.settings

data class ForgeGeneralPreferences(
    val reduceMotion: Boolean = ForgeGeneralSetting.ReduceMotion.default,
    val confirmExit: Boolean = ForgeGeneralSetting.ConfirmExit.default,
    val showClock: Boolean = ForgeGeneralSetting.ShowClock.default,
    val dynamicBackground: Boolean = ForgeGeneralSetting.DynamicBackground.default,
) {
    /**
     * Exhaustive when without else: a new ForgeGeneralSetting entry will not compile until it is
     * mapped here and in with.
     */
    fun get(setting: ForgeGeneralSetting): Boolean = when (setting) {
        ForgeGeneralSetting.ReduceMotion -> reduceMotion
        ForgeGeneralSetting.ConfirmExit -> confirmExit
        ForgeGeneralSetting.ShowClock -> showClock
        ForgeGeneralSetting.DynamicBackground -> dynamicBackground
    }

    fun with(setting: ForgeGeneralSetting, value: Boolean): ForgeGeneralPreferences = when (setting) {
        ForgeGeneralSetting.ReduceMotion -> copy(reduceMotion = value)
        ForgeGeneralSetting.ConfirmExit -> copy(confirmExit = value)
        ForgeGeneralSetting.ShowClock -> copy(showClock = value)
        ForgeGeneralSetting.DynamicBackground -> copy(dynamicBackground = value)
    }
}
