package com.melsazo.app

/**
 * What the Guide header shows about the EPG, decided as a value: a label,
 * its tone, whether it animates, and the guide coverage.
 */
internal data class ForgeGuideIndicator(
    val label: Int,
    val tone: ForgeGuideIndicatorTone,
    val animated: Boolean,
    val coverage: ForgeLoadProgress,
)
