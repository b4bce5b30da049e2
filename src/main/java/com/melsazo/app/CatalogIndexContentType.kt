package com.melsazo.app

/**
 * Returning null for every index puts all category rows in one reuse group.
 */
private class CatalogIndexContentType(
    private val items: List<ForgeCatalogCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only keeps the index check
        items[index]
        return null
    }
}
