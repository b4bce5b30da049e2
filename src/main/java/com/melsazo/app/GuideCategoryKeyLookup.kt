/*
 * Maps a list index to the key of items[index]. Out-of-range indexes throw.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.GuideCategoryEntry

internal class GuideCategoryKeyLookup(
    private val key: (GuideCategoryEntry) -> Any,
    private val items: List<GuideCategoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
