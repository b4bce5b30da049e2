/*
 * Adapts a key function taking index and collection into a lazy-grid key lambda by looking up
 * items[index].
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.UserCollection

private class IndexedItemKey(
    private val key: (Int, UserCollection) -> Any,
    private val items: List<UserCollection>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
