package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun settingsFocusRestorer(
    settingsEntry: ForgeSettingsEntryHandle,
    settingsVisible: MutableState<Boolean>,
    restoreSettingsFocus: MutableState<Boolean>,
) {
    if (!settingsVisible.value || !restoreSettingsFocus.value) return

    // Try to focus the settings entry once per frame, for at most 10 frames.
    repeat(10) {
        // Waits for the next frame before each focus attempt.
        withFrameNanos {}
        if (settingsEntry.requestFocus()) {
            restoreSettingsFocus.value = false
            return
        }
    }
    // After ten failed frames the restore request is dropped, so focus is never retried
    // indefinitely.
    restoreSettingsFocus.value = false
}
