package com.melsazo.app

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB and all fully opaque; translucency is applied where used, as with
 * surface.copy(alpha).
 */
object ForgeTvColors {
    val background = Color(0xFF0B1018)
    val surface = Color(0xFF111827)
    val surfaceRaised = Color(0xFF172033)
    val surfaceElevated = Color(0xFF1F2937)
    val border = Color(0xFF2E3B4F)
    val borderStrong = Color(0xFF42526A)
    val accent = Color(0xFF38BDF8)
    val accentStrong = Color(0xFF0EA5E9)
    val accentSoft = Color(0xFF14344A)
    val textPrimary = Color(0xFFF8FAFC)
    val textSecondary = Color(0xFFCBD5E1)
    val textMuted = Color(0xFF94A3B8)
    val warning = Color(0xFFFBBF24)
    val favorite = Color(0xFFFB7185)
    val watched = Color(0xFF4ADE80)
    val danger = Color(0xFFF87171)
}
