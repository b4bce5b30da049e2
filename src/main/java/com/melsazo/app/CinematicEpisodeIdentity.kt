/*
 * Holds an episode's season, number and title, each possibly null.
 */
package com.melsazo.app

data class CinematicEpisodeIdentity(
    val season: Int?,
    val episode: Int?,
    val title: String?,
)
