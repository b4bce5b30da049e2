package com.melsazo.app

/**
 * The catalog's items, built per index on demand: [identityAt] gives an item's id without building
 * it, [itemAt] builds the item. The id index is built once, on the first lookup by id.
 */
class ForgeCatalogItemSource(
    private val count: Int,
    private val identityAt: (Int) -> String,
    private val itemAt: (Int) -> ForgeCatalogItem,
) {
    private val indexById: Map<String, Int> by lazy {
        HashMap<String, Int>(count).also { ids ->
            for (index in 0 until count) ids.putIfAbsent(identityAt(index), index)
        }
    }

    val size: Int get() = count

    fun isEmpty(): Boolean = count == 0

    fun idAt(index: Int): String = identityAt(index)

    fun itemAt(index: Int): ForgeCatalogItem = itemAt.invoke(index)

    /** The index of the first item with this id, or -1 when the id is null or not listed. */
    fun indexOfId(id: String?): Int = id?.let { indexById[it] } ?: -1
}
