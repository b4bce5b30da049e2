/*
 * Represents a live catalog load outcome: a catalog with its load summary, a typed error, or
 * rejected credentials.
 */
package com.melsazo.app.shared.catalog.live

public sealed interface LiveCatalogResult {
    public data class Success(
        val catalog: LiveCatalog,
        val summary: CatalogLoadSummary,
    ) : LiveCatalogResult

    public data class Failure(val error: LiveCatalogError) : LiveCatalogResult

    public data object CredentialsRejected : LiveCatalogResult
}
