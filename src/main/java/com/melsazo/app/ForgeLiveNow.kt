/*
 * Holds the current programme's title, start and stop times, progress and optional synopsis.
 */
package com.melsazo.app

data class ForgeLiveNow(
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val progress: Float,
    val synopsis: String? = null
)
