/*
 * Stores a focused card key plus first-visible index and offset per row.
 */
package com.melsazo.app

data class ForgeCinematicHomeSnapshot(
    val focusedKey: String? = null,
    val continueIndex: Int = 0,
    val continueOffset: Int = 0,
    val recentIndex: Int = 0,
    val recentOffset: Int = 0
)
