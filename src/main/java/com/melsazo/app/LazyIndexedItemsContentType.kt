package com.melsazo.app

/**
 * Every index reports the same null content type.
 */
class LazyIndexedItemsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only for the index check; the content type is always null.
        items[index]
        return null
    }
}
