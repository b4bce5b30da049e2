/*
 * Pairs an optional title with an optional image URL for display.
 */
package com.melsazo.app

private class ItemDisplay(
    val title: String?,
    val imageUrl: String?
)
