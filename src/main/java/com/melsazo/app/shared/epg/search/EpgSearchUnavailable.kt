/*
 * Lists the reasons a search can't show results, carried by the Unavailable state.
 */
package com.melsazo.app.shared.epg.search

enum class EpgSearchUnavailable {
    LOCKED_OR_UNAVAILABLE,
    NO_GUIDE,
    QUERY_TOO_SHORT,
    NEEDS_FILTER,
    FAILED,
    STALE
}
