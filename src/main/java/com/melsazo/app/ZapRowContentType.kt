/*
 * Returns one content type for every index; the cast throws for any item that is not a
 * LiveChannelRow.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveChannelRow

internal class ZapRowContentType(private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        items[index] as LiveChannelRow
        return "zap-row"
    }
}
