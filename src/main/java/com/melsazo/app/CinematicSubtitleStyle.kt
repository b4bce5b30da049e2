/*
 * Holds the user's subtitle size, color and background choice, defaulting to medium white text
 * with a shadow.
 */
package com.melsazo.app

internal data class CinematicSubtitleStyle(
    val size: CinematicSubtitleSize = CinematicSubtitleSize.Medium,
    val color: CinematicSubtitleColor = CinematicSubtitleColor.White,
    val background: CinematicSubtitleBackground = CinematicSubtitleBackground.Shadow,
)
