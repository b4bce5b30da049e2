/*
 * Suspending, single-method loader that turns a connection profile into a catalog result.
 */
package com.melsazo.app.shared.catalog.live

import com.melsazo.app.shared.domain.connection.ConnectionProfile

public fun interface LiveCatalogSource {
    public suspend fun load(profile: ConnectionProfile): LiveCatalogResult
}
