package com.melsazo.app

/**
 * One mosaic column: a single poster, or logos — the two cannot mix inside
 * a column.
 */
sealed interface ForgeCoverColumn {
    /**
     * A column holds exactly one poster, or a list of logos.
     */
    data class Poster(val art: ForgeCollectionArt.Poster) : ForgeCoverColumn
    data class Logos(val logos: List<ForgeCollectionArt.Logo>) : ForgeCoverColumn
}
