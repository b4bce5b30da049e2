/*
 * Gives every index a null content type, so rows are not grouped by type.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.connection.ConnectionRow

internal class ForgeConnectionsListItemType(
    private val items: List<ConnectionRow>,
) : (Int) -> Any? {
    // Rows share no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index.
        items[index]
        return null
    }
}
