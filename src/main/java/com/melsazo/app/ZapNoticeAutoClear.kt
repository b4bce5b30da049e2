/*
 * Clears a shown zap notice after 2.5 seconds; if no notice is showing, it returns at once.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun autoClearZapNotice(
    zapNotice: MutableState<Int?>,
) {
    if (zapNotice.value != null) {
        delay(2_500)
        zapNotice.value = null
    }
}
