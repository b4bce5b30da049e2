/*
 * Sends upward focus moves from the modified element to the given tab requester, overriding the
 * default focus search.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class ZapTabFocusSetter(private val tabFocus: FocusRequester) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.up = tabFocus
    }
}
