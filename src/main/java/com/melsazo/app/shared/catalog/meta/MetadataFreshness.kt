package com.melsazo.app.shared.catalog.meta

/** Why an entry may need remote enrichment. */
enum class MetadataFreshness {
    /**
     * The only state that gives no reason to enrich.
     */
    Fresh,
    /** Entry is present but under the policy sufficiency. */
    Incomplete,
    /** Past the refresh TTL. */
    Stale,
    Missing,
}
