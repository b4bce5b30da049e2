/*
 * Models load progress as either unknown or a done/total pair; of() builds it and falls back to
 * Indeterminate on null, negative or non-positive input.
 */
package com.melsazo.app

sealed interface ForgeLoadProgress {
    data object Indeterminate : ForgeLoadProgress

    data class Determinate(
        val done: Long,
        val total: Long,
    ) : ForgeLoadProgress

    companion object {
        fun of(
            done: Long?,
            total: Long?,
        ): ForgeLoadProgress {
            if (done == null || total == null || total <= 0L) {
                return Indeterminate
            }

            if (done < 0L) {
                return Indeterminate
            }

            // Done is capped at total, so of(150, 100) gives Determinate(100, 100).
            return Determinate(
                done = done.coerceAtMost(total),
                total = total,
            )
        }
    }
}
