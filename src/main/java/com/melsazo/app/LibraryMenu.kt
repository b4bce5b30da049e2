/*
 * Ties a string id to a TV context menu's input state.
 */
package com.melsazo.app

internal class LibraryMenu(
    val id: String,
    val input: TvContextMenuInputState
)
