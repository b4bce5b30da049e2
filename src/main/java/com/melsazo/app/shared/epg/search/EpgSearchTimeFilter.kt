/*
 * Time window choice for search: ALL plus the three programme statuses.
 */
package com.melsazo.app.shared.epg.search

enum class EpgSearchTimeFilter {
    ALL,
    ON_AIR,
    UPCOMING,
    FINISHED,
}
