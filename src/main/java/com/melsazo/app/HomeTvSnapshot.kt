package com.melsazo.app

/** Focus and scroll position of the TV Home screen. */
data class HomeTvSnapshot(
    val focusedKey: String? = null,
    val continueIndex: Int = 0,
    val continueOffset: Int = 0,
    val recentIndex: Int = 0,
    val recentOffset: Int = 0,
)
