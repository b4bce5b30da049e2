package com.melsazo.app

import androidx.compose.ui.graphics.Color

/**
 * Colors are 0xAARRGGBB and all fully opaque; translucency is applied where used, as with
 * Surface.copy(alpha).
 */
object ForgeTvColors {
    val Background = Color(0xFF0B1018)
    val Surface = Color(0xFF111827)
    val SurfaceRaised = Color(0xFF172033)
    val SurfaceElevated = Color(0xFF1F2937)
    val Border = Color(0xFF2E3B4F)
    val BorderStrong = Color(0xFF42526A)
    val Accent = Color(0xFF38BDF8)
    val AccentStrong = Color(0xFF0EA5E9)
    val AccentSoft = Color(0xFF14344A)
    val TextPrimary = Color(0xFFF8FAFC)
    val TextSecondary = Color(0xFFCBD5E1)
    val TextMuted = Color(0xFF94A3B8)
    val Warning = Color(0xFFFBBF24)
    val Favorite = Color(0xFFFB7185)
    val Watched = Color(0xFF4ADE80)
    val Danger = Color(0xFFF87171)
}
