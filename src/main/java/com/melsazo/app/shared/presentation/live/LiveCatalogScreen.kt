/*
 * Models the live catalog screen as a closed set of states, where only the loaded state carries
 * categories, the selected category's channels and the load summary.
 */
package com.melsazo.app.shared.presentation.live

import com.melsazo.app.shared.catalog.live.CatalogLoadSummary
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId

sealed interface LiveCatalogScreen {
    data object Idle : LiveCatalogScreen
    data class Loading(val connectionName: String) : LiveCatalogScreen
    data class Empty(val connectionName: String) : LiveCatalogScreen
    /**
     * The connection name is nullable, so a failure can be shown before any connection is known.
     */
    data class Failure(val connectionName: String?, val error: LiveCatalogUiError) : LiveCatalogScreen
    data class Loaded(
        val connectionId: ConnectionId,
        val connectionName: String,
        val categories: List<LiveCategoryRow>,
        val selectedCategoryId: LiveCategoryId,
        val channels: List<LiveChannelRow>,
        val summary: CatalogLoadSummary,
        val lastFocusedChannelId: LiveChannelId? = null,
        val sessionId: Int = 0,
    ) : LiveCatalogScreen
}
