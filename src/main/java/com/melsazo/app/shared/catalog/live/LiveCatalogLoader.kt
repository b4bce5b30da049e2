package com.melsazo.app.shared.catalog.live

/**
 * Only the four JSON whitespace code points: space, LF, CR, tab.
 */
private fun Int.isJsonWhitespace() = when (this) { 0x20, 0x0a, 0x0d, 0x09 -> true; else -> false }
