/*
 * Pairs a resulting overlay UI with an optional command, which defaults to null.
 */
package com.melsazo.app

data class CinematicReduction(
    val ui: CinematicOverlayUi,
    val command: CinematicCommand? = null
)
