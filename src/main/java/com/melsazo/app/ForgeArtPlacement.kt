package com.melsazo.app

/**
 * Where an artwork image is drawn.
 */
sealed interface ForgeArtPlacement {
    /** The image fills its slot. */
    data object Fill : ForgeArtPlacement

    /** Occupies [widthPx] × [heightPx]. */
    data class Sized(val widthPx: Int, val heightPx: Int) : ForgeArtPlacement

    /**
     * The image is not drawn at all.
     */
    data object Hidden : ForgeArtPlacement
}
