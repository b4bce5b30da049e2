/*
 * Holds a series name plus optional season, episode, title, count and neighbouring-episode
 * details.
 */
package com.melsazo.app

data class CinematicEpisodeInfo(
    val seriesName: String,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
    val episodeCount: Int? = null,
    val previousTitle: String? = null,
    val nextTitle: String? = null,
    val nextSeason: Int? = null,
    val nextEpisode: Int? = null
)
