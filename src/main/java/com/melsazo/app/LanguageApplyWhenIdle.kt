/*
 * Applies a pending language change only when the policy allows it for the current playback state,
 * clearing the pending flag first.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melsazo.app.i18n.AppLocale
import com.melsazo.app.settings.ForgeLanguageApplyPolicy
import com.melsazo.app.settings.findActivity

internal fun languageApplyWhenIdle(
    playbackActive: Boolean,
    rootContext: Context,
    languageApplyPending: MutableState<Boolean>,
) {
    if (!languageApplyPending.value || !ForgeLanguageApplyPolicy.canApplyNow(playbackActive)) return

    // Cleared even when no activity is found, which drops the request.
    languageApplyPending.value = false
    rootContext.findActivity()?.let { activity ->
        AppLocale.applyIfIdle(activity, playbackActive)
    }
}
