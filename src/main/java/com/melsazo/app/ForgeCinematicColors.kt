package com.melsazo.app

import androidx.compose.ui.graphics.Color

object ForgeCinematicColors {
    val Bg0 = Color(0xFF04070C)
    val Bg = Color(0xFF070C13)
    val Surface1 = Color(0xFF0D1621)
    val Surface2 = Color(0xFF122031)
    val Surface3 = Color(0xFF1A2B40)
    /**
     * Line and LineStrong share this hue and differ only in alpha: 0.14 versus 0.28.
     */
    private val LineBase = Color(0xFFA8C7E0)
    val Line = LineBase.copy(alpha = 0.14f)
    val LineStrong = LineBase.copy(alpha = 0.28f)
    val Text1 = Color(0xFFF4F8FB)
    val Text2 = Color(0xFFB9C6D4)
    val Text3 = Color(0xFF8B9BAD)
    /**
     * Dark, to contrast with the white Focus color.
     */
    val TextOnFocus = Color(0xFF071019)
    val Accent = Color(0xFF55DCF2)
    /**
     * Derived from Accent, so changing Accent also changes this tint.
     */
    val AccentSoft = Accent.copy(alpha = 0.14f)
    val Live = Color(0xFFFF7A7F)
    val LiveSoft = Live.copy(alpha = 0.08f)
    val Gold = Color(0xFFE8C27E)
    val Success = Color(0xFF5BD69A)
    val Danger = Color(0xFFFF6B6B)
    val Focus = Color.White
    val RestFill = Color.White.copy(alpha = 0.10f)
    val RestFillSubtle = Color.White.copy(alpha = 0.06f)
    val RestBorder = Color.White.copy(alpha = 0.08f)
    const val DisabledAlpha = 0.38f
}
