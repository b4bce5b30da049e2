/*
 * Two caller priority levels, each carrying an integer rank.
 */
package com.melsazo.app.shared.catalog.meta

/** Caller-declared priority. */
enum class EnrichmentIntent(val rank: Int) {
    Visible(1),
    Focus(2),
}
