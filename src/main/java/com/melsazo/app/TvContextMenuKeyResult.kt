/*
 * Pairs the resulting context-menu input state with whether the key was consumed.
 */
package com.melsazo.app

internal data class TvContextMenuKeyResult(
    val state: TvContextMenuInputState,
    val consumed: Boolean,
)
