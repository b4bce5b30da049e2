/*
 * Describes a titled programme spanning start and stop times in milliseconds.
 */
package com.melsazo.app

data class CinematicProgramme(
    val title: String,
    val startMillis: Long,
    val stopMillis: Long
)
