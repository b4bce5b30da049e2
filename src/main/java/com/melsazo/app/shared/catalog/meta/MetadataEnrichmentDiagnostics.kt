/*
 * Lets callers plug in a sink for enrichment events; None ignores every event.
 */
package com.melsazo.app.shared.catalog.meta

/** Injectable diagnostics hook. */
fun interface MetadataEnrichmentDiagnostics {
    fun record(event: MetadataEnrichmentEvent)

    companion object {
        val None: MetadataEnrichmentDiagnostics = MetadataEnrichmentDiagnostics { }
    }
}
