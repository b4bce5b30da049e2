/*
 * Immutable option collection with its own id and title, keeping options in list order.
 */
package com.melsazo.app

data class CinematicOptionGroup(
    val id: String,
    val title: String,
    val options: List<CinematicOption>,
)
