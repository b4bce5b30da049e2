/*
 * Gives the lazy list a content type of null for every valid index.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.live.LiveCategoryRow

internal class LiveIndexContentType(
    private val items: List<LiveCategoryRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
