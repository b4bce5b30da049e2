/*
 * Clears the shared focused channel only while it still points at this row, so focus already moved
 * to another row is kept.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ZapFocusClearer(private val row: LiveChannelRow, private val focusedId: MutableState<LiveChannelId?>) : () -> Unit {
    override fun invoke() {
        if (focusedId.value == row.id) focusedId.value = null
    }
}
