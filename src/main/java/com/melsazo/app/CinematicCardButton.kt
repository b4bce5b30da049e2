/*
 * Describes a card button by label, primary flag, enabled flag defaulting true, and click
 * callback.
 */
package com.melsazo.app

data class CinematicCardButton(
    val label: String,
    val primary: Boolean,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
