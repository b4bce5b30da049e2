package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.UserCollection

private class IndexedItemType(
    private val items: List<UserCollection>,
) : (Int) -> Any? {
    // All collection cards share the default content type.
    override fun invoke(index: Int): Any? {
        // The read has no value of its own, but an index outside items still throws here, just as
        // it does for key and span.
        items[index]
        return null
    }
}
