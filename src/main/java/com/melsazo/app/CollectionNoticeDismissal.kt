/*
 * Clears the collection notice after 2.8 seconds; a null notice returns at once.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun collectionNoticeDismissal(
    notice: String?,
    collectionNotice: MutableState<String?>,
) {
    if (notice == null) return
    delay(2_800)
    collectionNotice.value = null
}
