package com.melsazo.app

import com.melsazo.app.shared.catalog.vod.VodMovie

class MoviesItemKey(
    private val items: List<VodMovie>
) : (Int) -> Any? {
    // Every item uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws when index falls outside the list.
        items[index]
        return null
    }
}
