/*
 * Type sizes in sp as compile-time Int constants; every size except TagSp has a line height
 * greater than itself.
 */
package com.melsazo.app

object ForgeCinematicTypeScale {
    const val MinInformativeSp = 12
    const val DisplaySp = 44
    const val DisplayLineSp = 46
    const val HeadlineSp = 28
    const val HeadlineLineSp = 30
    const val TitleLSp = 20
    const val TitleLLineSp = 26
    const val TitleMSp = 16
    const val TitleMLineSp = 22
    const val BodySp = 14
    const val BodyLineSp = 21
    const val LabelSp = 13
    const val LabelLineSp = 16
    /**
     * Caption and eyebrow both take MinInformativeSp, so raising that value to 13 enlarges both.
     */
    const val CaptionSp = MinInformativeSp
    const val CaptionLineSp = 16
    const val EyebrowSp = MinInformativeSp
    const val EyebrowLineSp = 16
    const val TagSp = 11
}
