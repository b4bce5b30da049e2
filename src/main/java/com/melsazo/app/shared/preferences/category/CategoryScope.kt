/*
 * Keys category preferences by connection and catalog, so each pair keeps separate customizations.
 */
package com.melsazo.app.shared.preferences.category

import com.melsazo.app.shared.domain.connection.ConnectionId

data class CategoryScope(
    val connectionId: ConnectionId,
    val catalog: CategoryCatalog,
)
