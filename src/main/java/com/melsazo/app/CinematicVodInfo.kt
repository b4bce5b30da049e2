/*
 * Pairs a title with a list of metadata strings that defaults to empty.
 */
package com.melsazo.app

internal data class CinematicVodInfo(
    val title: String,
    val metadata: List<String> = emptyList(),
)
