/*
 * Ties a string key to a TV context menu's input state.
 */
package com.melsazo.app

private class ItemMenu(
    val key: String,
    val input: TvContextMenuInputState
)
