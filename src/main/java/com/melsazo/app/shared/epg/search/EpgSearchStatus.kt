/*
 * Airing state of a programme, carried by each search result item.
 */
package com.melsazo.app.shared.epg.search

enum class EpgSearchStatus {
    ON_AIR,
    UPCOMING,
    FINISHED,
}
