/*
 * Holds the title and start time of the next EPG entry.
 */
package com.melsazo.app

data class ForgeLiveNext(
    val title: String,
    val startMillis: Long
)
