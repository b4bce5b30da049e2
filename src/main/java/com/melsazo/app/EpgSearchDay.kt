/*
 * A day chip's millisecond range and its calendar-day offset from today.
 */
package com.melsazo.app

import androidx.compose.runtime.Stable

@Stable
data class EpgSearchDay(
    val fromMillis: Long,
    val toMillis: Long,
    val offsetFromToday: Int,
)
