/*
 * Holds two center-press flags, both false by default, so a fresh instance means idle.
 */
package com.melsazo.app

internal data class TvCenterPressState(
    val pressed: Boolean = false,
    val longPressTriggered: Boolean = false,
)
