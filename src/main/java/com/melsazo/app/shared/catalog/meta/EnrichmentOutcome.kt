package com.melsazo.app.shared.catalog.meta

/** Outcome of an enrichment request. */
enum class EnrichmentOutcome {
    Hit,

    Completed,

    Unavailable,

    Failed,
}
