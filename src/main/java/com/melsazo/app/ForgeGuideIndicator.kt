package com.melsazo.app

/**
 * What the Guide header shows about the EPG, decided as a value: a label,
 * its tone, whether it blocks interaction (and animates), and the guide coverage.
 */
internal data class ForgeGuideIndicator(
    val labelResId: Int,
    val tone: ForgeGuideIndicatorTone,
    val blocksInteraction: Boolean,
    val progress: ForgeLoadProgress,
)
