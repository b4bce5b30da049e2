/*
 * Builds the shared TextStyle values once, on first access to this object. Each style takes its
 * size and line height in sp from ForgeCinematicTypeScale and its color from ForgeCinematicColors,
 * so changing a scale constant reshapes every style built from it. Display and headline use the
 * display font family, and the others use the body family. Weights go from SemiBold for display
 * and titles, through Medium for label, to Normal for body and caption, with Bold for eyebrow and
 * tag.
 */
package com.melsazo.app

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object ForgeCinematicType {
    private val typeScale = ForgeCinematicTypeScale
    private val colors = ForgeCinematicColors
    val display = TextStyle(
        color = colors.text1,
        fontSize = typeScale.DisplaySp.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ForgeCinematicFonts.display,
        lineHeight = typeScale.DisplayLineSp.sp
    )
    val headline = TextStyle(
        color = colors.text1,
        fontSize = typeScale.HeadlineSp.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ForgeCinematicFonts.display,
        lineHeight = typeScale.HeadlineLineSp.sp
    )
    val titleL = TextStyle(
        color = colors.text1,
        fontSize = typeScale.TitleLSp.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ForgeCinematicFonts.body,
        lineHeight = typeScale.TitleLLineSp.sp
    )
    val titleM = TextStyle(
        color = colors.text1,
        fontSize = typeScale.TitleMSp.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ForgeCinematicFonts.body,
        lineHeight = typeScale.TitleMLineSp.sp
    )
    val body = TextStyle(
        color = colors.text2,
        fontSize = typeScale.BodySp.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = ForgeCinematicFonts.body,
        lineHeight = typeScale.BodyLineSp.sp
    )
    val label = TextStyle(
        color = colors.text2,
        fontSize = typeScale.LabelSp.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = ForgeCinematicFonts.body,
        lineHeight = typeScale.LabelLineSp.sp
    )
    val caption = TextStyle(
        color = colors.text3,
        fontSize = typeScale.CaptionSp.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = ForgeCinematicFonts.body,
        lineHeight = typeScale.CaptionLineSp.sp
    )
    /**
     * Letter spacing of 0.12.em scales with font size: at 12 sp it adds about 1.44 sp between
     * letters. The accent color sets eyebrow apart from the text1 to text3 styles.
     */
    val eyebrow = TextStyle(
        color = colors.accent,
        fontSize = typeScale.EyebrowSp.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = ForgeCinematicFonts.body,
        letterSpacing = 0.12.em,
        lineHeight = typeScale.EyebrowLineSp.sp
    )
    /**
     * Tag sets no lineHeight, so it keeps TextStyle's unspecified default, unlike every other
     * style here.
     */
    val tag = TextStyle(
        color = colors.text1,
        fontSize = typeScale.TagSp.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = ForgeCinematicFonts.body,
        letterSpacing = 0.06.em
    )
}
