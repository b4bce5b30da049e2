/*
 * The tone set that ForgeGuideIndicator carries with its label.
 */
package com.melsazo.app

internal enum class ForgeGuideIndicatorTone { Working, Notice, Neutral }
