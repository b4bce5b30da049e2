/*
 * Logger that drops every message; CatalogLoadTrace uses it by default.
 */
package com.melsazo.app.shared.catalog

internal object NoOpCatalogLoadLogger : CatalogLoadLogger {
    override fun debug(message: String) = Unit
}
