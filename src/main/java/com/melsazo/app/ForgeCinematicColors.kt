package com.melsazo.app

import androidx.compose.ui.graphics.Color

object ForgeCinematicColors {
    val bg0 = Color(0xFF04070C)
    val bg = Color(0xFF070C13)
    val surface1 = Color(0xFF0D1621)
    val surface2 = Color(0xFF122031)
    val surface3 = Color(0xFF1A2B40)
    /**
     * line and lineStrong share this hue and differ only in alpha: 0.14 versus 0.28.
     */
    private val lineBase = Color(0xFFA8C7E0)
    val line = lineBase.copy(alpha = 0.14f)
    val lineStrong = lineBase.copy(alpha = 0.28f)
    val text1 = Color(0xFFF4F8FB)
    val text2 = Color(0xFFB9C6D4)
    val text3 = Color(0xFF8B9BAD)
    /**
     * Dark, to contrast with the white focus color.
     */
    val textOnFocus = Color(0xFF071019)
    val accent = Color(0xFF55DCF2)
    /**
     * Derived from accent, so changing accent also changes this tint.
     */
    val accentSoft = accent.copy(alpha = 0.14f)
    val live = Color(0xFFFF7A7F)
    val liveSoft = live.copy(alpha = 0.08f)
    val gold = Color(0xFFE8C27E)
    val success = Color(0xFF5BD69A)
    val danger = Color(0xFFFF6B6B)
    val focus = Color.White
    val restFill = Color.White.copy(alpha = 0.10f)
    val restFillSubtle = Color.White.copy(alpha = 0.06f)
    val restBorder = Color.White.copy(alpha = 0.08f)
    const val DisabledAlpha = 0.38f
}
