/*
 * A query and its filters, kept with the connection they belong to.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.search.EpgSearchFilters

data class EpgSearchMemory(
    val connectionId: ConnectionId,
    val query: String,
    val filters: EpgSearchFilters,
)
