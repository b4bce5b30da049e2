package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

/**
 * Function object that forwards every call to cardFocus with the same shared requesters,
 * holder, focused card and callbacks; only key, isFirst and isRight vary per call.
 */
internal class ForgeCinematicHomeFocusModifier(
    private val requesters: MutableMap<String, FocusRequester>,
    private val holder: FocusKeyHolder,
    private val focusedCard: MutableState<String?>,
    private val callbacks: ForgeCinematicHomeCallbacks
) : (String, Boolean, Boolean) -> Modifier {
    override fun invoke(
        key: String,
        isFirst: Boolean,
        isRight: Boolean
    ): Modifier =
        Modifier.cardFocus(
            requesters = requesters,
            focusKeys = holder,
            focusedCardKeyState = focusedCard,
            callbacks = callbacks,
            key = key,
            railEnabled = isFirst,
            selected = isRight
        )
}
