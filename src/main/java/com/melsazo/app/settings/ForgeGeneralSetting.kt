package com.melsazo.app.settings

/** The persisted general toggles, each with its storage key and default value. */
enum class ForgeGeneralSetting(val storageKey: String, val default: Boolean) {
    /**
     * Storage keys are persisted. Renaming one makes load fall back to the default.
     */
    ReduceMotion("reduce_motion", false),
    ConfirmExit("confirm_exit", true),
    ShowClock("show_clock", true),
    DynamicBackground("dynamic_background", true),
}
