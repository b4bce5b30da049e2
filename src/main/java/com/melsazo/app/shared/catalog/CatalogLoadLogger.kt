package com.melsazo.app.shared.catalog

/** Diagnostic sink for catalog load tracing. */
interface CatalogLoadLogger {
    /**
     * Receives one fully formatted line per trace event.
     */
    fun debug(message: String)
}
