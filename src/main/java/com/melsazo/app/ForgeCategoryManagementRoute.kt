package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * initialCatalog and initialCategoryId default to null, so a route needs only connection details
 * and sources.
 */
internal data class ForgeCategoryManagementRoute(
    val connectionId: ConnectionId,
    val connectionName: String,
    val connectionType: ConnectionType,
    val sources: List<ForgeCategoryManagerSource>,
    val initialCatalog: CategoryCatalog? = null,
    val initialCategoryId: String? = null,
)
