package com.melsazo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val AmbientDebounceMs = 200L
private const val AmbientHoldMs = 1500L
private const val AmbientSample = 32

private val PadStart = 14.dp
private val PadEnd = 22.dp
private val PadTop = 16.dp
private val HeaderHeight = 34.dp
private val HeaderGap = 8.dp
private val ControlHeight = 34.dp
private val CategoryRowHeight = 27.dp
// Category label starts after the indicator slot plus a fixed gap.
private val CategoryIndicatorSlot = 9.dp
/**
 * Works out to 19.dp from the row start, so widening the indicator slot shifts every category
 * label by the same amount.
 */
private val CategoryTextStart = CategoryIndicatorSlot + 10.dp
private val ChannelRowHeight = 36.dp
private val ChannelRowGap = 2.dp
private val RowLogoW = 44.dp
private val RowLogoH = 28.dp
private val StageLogoW = 64.dp
private val StageLogoH = 40.dp
private val ActionHeight = 36.dp
private val ListFadeTop = 14.dp
private val ListFadeBottom = 26.dp
private val ListEdgeMargin = 44.dp

private val LiveOnFocus = Color(0xFFC62F3A)
private val TextSecondaryOnFocus = Color(0xFF3A4654)
private val AccentOnFocus = Color(0xFF0B7A8E)
private val GoldOnFocus = Color(0xFF8C6418)

// Flat neutral ambient used when no image colours are available.
private val LiveNeutralAmbient = ForgeAmbientColors(
    Color(0xFF252832),
    Color(0xFF181B23)
)

/**
 * liveAmbientInfo reads this cache first, so an entry here wins over a probe entry for the same
 * url.
 */
internal val LivePanelAmbientCache = ForgeAmbientCache(64)
internal val LiveProbeAmbientCache = ForgeAmbientCache(64)

// Prefers the panel cache, falling back to the probe cache.
private fun liveAmbientInfo(url: String?): ForgeImageInfo? =
    LivePanelAmbientCache.get(url) ?: LiveProbeAmbientCache.get(url)
