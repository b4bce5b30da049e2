/*
 * Three focus areas, with ordinals Actions 0, Seasons 1, Episodes 2.
 */
package com.melsazo.app

internal enum class CinematicSeriesFocus { Actions, Seasons, Episodes }
