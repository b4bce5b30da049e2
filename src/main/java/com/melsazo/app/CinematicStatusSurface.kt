/*
 * Four status surface kinds, with None first at ordinal zero.
 */
package com.melsazo.app

internal enum class CinematicStatusSurface {
    None,
    CornerSpinner,
    CenterChip,
    Card,
}
