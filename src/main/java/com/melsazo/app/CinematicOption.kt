/*
 * Immutable value for one option; detail and tag default to null, selection off, enabled on.
 */
package com.melsazo.app

data class CinematicOption(
    val id: String,
    val label: String,
    val detail: String? = null,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val tag: String? = null,
)
