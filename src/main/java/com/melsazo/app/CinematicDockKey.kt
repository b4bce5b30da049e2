/*
 * Keys a dock entry by action and capability; equality compares both.
 */
package com.melsazo.app

data class CinematicDockKey(
    val action: CinematicAction,
    val capability: CinematicCapability,
)
