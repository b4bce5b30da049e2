package com.melsazo.app

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Text styles of the Tv screens, coloured from ForgeTvColors. Titles use textPrimary, body text
 * textSecondary and metadata textMuted, setting a brightness order.
 */
object ForgeTvTypography {
    /**
     * The small accent label above a title; callers upper-case its text.
     */
    val eyebrow = TextStyle(
        color = ForgeTvColors.accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.12.em,
        lineHeight = 16.sp,
    )
    val screenTitle = TextStyle(
        color = ForgeTvColors.textPrimary,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 32.sp,
    )
    val detailTitle = TextStyle(
        color = ForgeTvColors.textPrimary,
        fontSize = 23.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 28.sp,
    )
    val body = TextStyle(
        color = ForgeTvColors.textSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 21.sp,
    )
    val metadata = TextStyle(
        color = ForgeTvColors.textMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
    )
}
