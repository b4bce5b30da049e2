package com.melsazo.app

/** | A destination entry for the rail; disabled items exist so the rail never lies about reality. */
internal data class ForgeRailItem(
    val destination: ForgeRailDestination,
    val enabled: Boolean = true,
)
