/*
 * Lists the kinds of event passed to MetadataEnrichmentDiagnostics.record.
 */
package com.melsazo.app.shared.catalog.meta

enum class MetadataEnrichmentEvent {
    CacheHit,
    CacheStale,
    CacheMiss,
    CacheError,
    Enqueued,
    Deduplicated,
    Suppressed,
    Dropped,
    Completed,
    Unavailable,
    Failed,
    Backoff,
    Cancelled,
    Discarded,
    ExplicitPriority,
}
