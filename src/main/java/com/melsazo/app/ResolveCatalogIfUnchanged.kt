package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.preferences.category.CategoryCatalog

private class ResolveCatalogIfUnchanged(
    private val session: TvAppSession,
    private val expected: ParentalControl.Session?,
    private val id: ConnectionId,
    private val catalog: CategoryCatalog,
) {
    // Only re-resolves while the parental session is still the one this was started for.
    suspend fun run() {
        // Compared with ==, so an equal but distinct session still passes the check.
        if (session.parentalControl.changes.value == expected) {
            // When the session differs, this is skipped silently and nothing retries it here.
            session.resolveOriginalCatalog(id, catalog, true)
        }
    }
}
