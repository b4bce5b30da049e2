/*
 * Module-internal value pairing a connection's id, name and type with category manager sources,
 * which are empty unless given.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType

internal data class ForgeParentalControlRoute(
    val connectionId: ConnectionId,
    val connectionName: String,
    val connectionType: ConnectionType,
    val sources: List<ForgeCategoryManagerSource> = emptyList(),
)
