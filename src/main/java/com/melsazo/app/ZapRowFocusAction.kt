/*
 * When a row gains focus, records its channel as both the focused and the anchor channel, stores
 * its list index, and then reports the focus through act's current value.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ZapRowFocusAction(
    private val row: LiveChannelRow,
    private val index: Int,
    private val focusedId: MutableState<LiveChannelId?>,
    private val anchorId: MutableState<LiveChannelId?>,
    private val anchorIndex: MutableIntState,
    private val act: State<(ZapExplorerAction) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        focusedId.value = row.id
        anchorId.value = row.id
        // This is the index captured when the action was built, not looked up again.
        anchorIndex.intValue = index
        act.value(ZapExplorerAction.Focus(row.id))
    }
}
