package com.melsazo.app.shared.epg

/**
 * Both windows are six hours: 6 × 60 × 60,000 = 21,600,000 ms.
 */
const val LIVE_GUIDE_VISIBLE_WINDOW_MILLIS = 6L * 60L * 60_000L
const val LIVE_GUIDE_MAX_WINDOW_MILLIS = 6L * 60L * 60_000L
const val LIVE_GUIDE_PAGE_SIZE = 12
const val LIVE_GUIDE_MAX_ROWS = 24
const val LIVE_GUIDE_MAX_PROGRAMMES = 2_048
const val LIVE_GUIDE_MAX_PER_CHANNEL = 128
const val LIVE_GUIDE_MAX_SYNOPSIS_CHARS = 320
const val LIVE_GUIDE_MAX_SUBTITLE_CHARS = 160
