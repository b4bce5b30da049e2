/*
 * A focus destination can be an episode focus node or the current season.
 */
package com.melsazo.app

sealed interface SeriesEpisodeFocusDestination {
    data class Episode(val node: SeriesEpisodeFocusNode) : SeriesEpisodeFocusDestination
    data object CurrentSeason : SeriesEpisodeFocusDestination
}
