/*
 * Lists the two key phases, Down and Up, for context-menu key handling.
 */
package com.melsazo.app

internal enum class TvContextMenuKeyPhase { Down, Up }
