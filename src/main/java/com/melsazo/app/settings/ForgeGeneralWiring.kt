package com.melsazo.app.settings

/** The general settings that are wired into the app. */
object ForgeGeneralWiring {
    /**
     * Lists every ForgeGeneralSetting entry; a new entry stays absent until added here.
     */
    val wired: Set<ForgeGeneralSetting> = setOf(
        ForgeGeneralSetting.ReduceMotion,
        ForgeGeneralSetting.ConfirmExit,
        ForgeGeneralSetting.ShowClock,
        ForgeGeneralSetting.DynamicBackground,
    )
}
