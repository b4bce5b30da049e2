/*
 * Movie action flags together with an optional resume position.
 */
package com.melsazo.app

data class CinematicMovieActions(
    val canPlay: Boolean,
    val resumeMs: Long?,
    val watched: Boolean,
) {
    /**
     * Recomputed on every read, it is true whenever resumeMs is non-null, including zero.
     */
    val canStartOver: Boolean
        get() = resumeMs != null
}
