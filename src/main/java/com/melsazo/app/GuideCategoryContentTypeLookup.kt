/*
 * Maps a list index to the content type of items[index]. Indexes outside items throw.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.GuideCategoryEntry

internal class GuideCategoryContentTypeLookup(
    private val contentType: (GuideCategoryEntry) -> Any,
    private val items: List<GuideCategoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
