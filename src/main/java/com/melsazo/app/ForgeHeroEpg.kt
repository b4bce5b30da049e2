/*
 * Holds the current programme's title, times and progress, plus optional next programme.
 */
package com.melsazo.app

internal data class ForgeHeroEpg(
    val nowTitle: String,
    val startMillis: Long,
    val stopMillis: Long,
    val progress: Float,
    val nextTitle: String?,
    val nextStartMillis: Long?,
)
