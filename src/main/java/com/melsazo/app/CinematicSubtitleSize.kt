/*
 * Three subtitle sizes, ordered Small, Medium, Large by ordinal.
 */
package com.melsazo.app

internal enum class CinematicSubtitleSize { Small, Medium, Large }
