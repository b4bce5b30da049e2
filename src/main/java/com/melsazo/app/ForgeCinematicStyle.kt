/*
 * Groups three colors in a data class, which gives value equality and copy().
 */
package com.melsazo.app

import androidx.compose.ui.graphics.Color

data class ForgeCinematicStyle(val container: Color, val content: Color, val border: Color)
