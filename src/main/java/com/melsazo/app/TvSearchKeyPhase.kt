/*
 * Lists the two search key phases, Down and Up, for key handling.
 */
package com.melsazo.app

internal enum class TvSearchKeyPhase { Down, Up }
