package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionType

/** | The only account data the rail may show: its name and source type. */
internal data class ForgeRailAccount(
    val displayName: String,
    val type: ConnectionType,
)
