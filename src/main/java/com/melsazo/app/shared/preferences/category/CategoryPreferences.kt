/*
 * Applies stored per-category customizations (alias, hidden, pinned) and a saved id order to a
 * list of category entries. Virtual entries ignore both: they keep their input order, get a
 * default customization, and cannot be moved or customized. Every other entry goes through
 * orderedProviderCategories, which sorts by saved position, so the display, hidden-list and move
 * logic all agree on one order. moved and customize leave this instance untouched and return
 * either this or a changed copy.
 */
package com.melsazo.app.shared.preferences.category

data class CategoryPreferences(
    val customizations: Map<String, CategoryCustomization> = emptyMap(),
    val order: List<String> = emptyList(),
) {
    /**
     * Result order is virtual entries, then visible pinned entries, then visible unpinned entries,
     * each in saved order.
     */
    fun effectiveCategories(categories: List<CategoryEntry>): List<ResolvedCategory> {
        val virtualCategories = categories.filter { it.isVirtual }.map(::resolve)
        val realCategories = orderedProviderCategories(categories).filterNot { it.customization.hidden }
        val pinned = realCategories.filter { it.customization.pinned }
        val regular = realCategories.filterNot { it.customization.pinned }
        return virtualCategories + pinned + regular
    }

    fun hiddenCategories(categories: List<CategoryEntry>): List<ResolvedCategory> {
        return orderedProviderCategories(categories).filter { it.customization.hidden }
    }

    fun moved(
        categories: List<CategoryEntry>,
        category: CategoryEntry,
        direction: CategoryMove,
    ): CategoryPreferences {
        if (category.isVirtual) return this
        val ordered = orderedProviderCategories(categories)
        val current = ordered.firstOrNull { it.category.id == category.id } ?: return this
        // A move stays inside the pinned or unpinned group, so at a group edge getOrNull gives
        // null and nothing changes.
        val sameGroup = ordered.filter { it.customization.pinned == current.customization.pinned }
        val target = sameGroup.getOrNull(sameGroup.indexOf(current) + direction.offset) ?: return this
        // Saved ids come first, then any current ids not yet saved, so the swap below always finds
        // both indices. Example: order [b], entries a, b, c gives ordered b, a, c and nextOrder
        // [b, a, c]. Swapping a with target b gives [a, b, c].
        val nextOrder = (order + ordered.map { it.category.id }).distinct().toMutableList()
        val currentIndex = nextOrder.indexOf(current.category.id)
        val targetIndex = nextOrder.indexOf(target.category.id)
        nextOrder[currentIndex] = target.category.id
        nextOrder[targetIndex] = current.category.id
        return copy(order = nextOrder)
    }

    internal fun customize(
        category: CategoryEntry,
        transform: (CategoryCustomization) -> CategoryCustomization,
    ): CategoryPreferences {
        if (category.isVirtual) return this
        val current = customizations[category.id] ?: CategoryCustomization()
        val updated = transform(current)
        // Dropping default customizations keeps the map holding only real changes, so the encoder
        // writes nothing for reset categories.
        val nextCustomizations = if (updated == CategoryCustomization()) {
            customizations - category.id
        } else {
            customizations + (category.id to updated)
        }
        return copy(customizations = nextCustomizations)
    }

    private fun resolve(category: CategoryEntry): ResolvedCategory {
        return ResolvedCategory(category, customizations[category.id]?.takeUnless { category.isVirtual } ?: CategoryCustomization())
    }

    private fun orderedProviderCategories(categories: List<CategoryEntry>): List<ResolvedCategory> {
        val orderIndex = order.withIndex().associate { (index, id) -> id to index }
        return categories
            .filterNot { it.isVirtual }
            .sortedWith(compareBy { orderIndex[it.id] ?: Int.MAX_VALUE })
            .map(::resolve)
    }
}
