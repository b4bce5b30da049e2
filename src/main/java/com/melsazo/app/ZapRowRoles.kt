package com.melsazo.app

/**
 * The overlapping state roles one explorer row can hold at once, as a value
 * object.
 */
data class ZapRowRoles(
    val focused: Boolean = false,
    val requested: Boolean = false,
    val tuned: Boolean = false,
    val tunedActive: Boolean = false,
    val previous: Boolean = false,
)
