/*
 * Two subtitle text colours, with White first at ordinal zero.
 */
package com.melsazo.app

internal enum class CinematicSubtitleColor { White, Yellow }
