/*
 * Holds raw detail values and exposes "visible" views that return null for unusable ones.
 */
package com.melsazo.app

data class CinematicDetailsMetadata(
    val year: Int?,
    val genre: String?,
    val durationSeconds: Long?,
    val rating: Double?,
) {
    val visibleYear: Int? get() = year?.takeIf { it > 0 }
    val visibleGenre: String? get() = detailsText(genre)
    val visibleDuration: Long? get() = durationSeconds?.takeIf { it > 0L }
    /**
     * NaN and infinities fail `isFinite`, so they, like -1.0, give null, while 0.0 is still shown.
     */
    val visibleRating: Double? get() = rating?.takeIf { it.isFinite() && it >= 0.0 }
}
