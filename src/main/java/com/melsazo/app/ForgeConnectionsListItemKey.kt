/*
 * Adapts a key function over index and row into the index-only key function a lazy list takes,
 * looking up each row in items.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.connection.ConnectionRow

internal class ForgeConnectionsListItemKey(
    private val key: (Int, ConnectionRow) -> Any,
    private val items: List<ConnectionRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
