package com.melsazo.app

/**
 * Sealed, so a when over marquee subjects must handle both Category and Item.
 */
internal sealed interface CatalogMarquee {
    // A category tab and whether it is the selected one.
    data class Category(
        val category: ForgeCatalogCategory,
        val isSelected: Boolean,
    ) : CatalogMarquee

    // A catalog item context with its tags.
    data class Item(
        val context: ForgeCatalogContext,
        val tags: List<String>,
    ) : CatalogMarquee
}
