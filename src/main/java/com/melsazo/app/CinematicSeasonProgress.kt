/*
 * Derives a season's watched fraction, null unless total is positive, and takes completion from
 * status alone, not the counts.
 */
package com.melsazo.app

/** Episode completion progress of a season. */
internal data class CinematicSeasonProgress(
    val total: Int,
    val watched: Int,
    val status: CinematicSeasonStatus,
) {
    val fraction: Float?
        get() = if (total > 0) forgeProgressFraction(watched.toFloat() / total) else null

    val isCompleted: Boolean
        get() = status == CinematicSeasonStatus.Completed
}
