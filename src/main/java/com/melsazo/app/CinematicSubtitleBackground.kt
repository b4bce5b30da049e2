/*
 * Three subtitle background choices, None, Shadow and Box, in ordinal order.
 */
package com.melsazo.app

internal enum class CinematicSubtitleBackground { None, Shadow, Box }
