/*
 * Applies stored category preferences to provider category lists. Preferences are read with
 * failures falling back to defaults. Categories are reordered and renamed through
 * effectiveCategories, and index arrays skip categories marked hidden.
 */
package com.melsazo.app.shared.preferences.category

import java.util.concurrent.CancellationException

internal fun <T> CategoryPreferences.projectProviderCategories(
    categories: List<T>,
    id: (T) -> String,
    name: (T) -> String,
    rename: (T, String) -> T,
): List<T> {
    // With no customizations and no order, the input list is returned as is.
    if (customizations.isEmpty() && order.isEmpty()) return categories
    // associateBy keeps the last item for a duplicate id, so duplicates collapse to one entry.
    val categoriesById = categories.associateBy(id)
    return effectiveCategories(
        categories = categoriesById.values.map { category ->
            CategoryEntry(id = id(category), originalName = name(category))
        },
    ).map { projected ->
        val category = categoriesById.getValue(projected.category.id)
        // Only categories that have an alias are rebuilt through rename; the others keep their
        // original object.
        if (projected.customization.alias != null) {
            rename(category, projected.displayName)
        } else {
            category
        }
    }
}

internal fun CategoryPreferences.hiddenProviderIds(vararg virtualIds: String): Set<String> =
    customizations
        .filterKeys { id -> id !in virtualIds }
        .filterValues { customization -> customization.hidden }
        .keys

internal suspend fun CategoryPreferencesRepository?.readForCatalog(
    scope: CategoryScope,
): CategoryPreferences {
    return try {
        this?.get(scope) ?: CategoryPreferences()
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        CategoryPreferences()
    }
}

internal fun <T> visibleIndexes(
    items: List<T>,
    hidden: Set<String>,
    categoryId: (T) -> String,
): IntArray? {
    // Null means nothing is hidden and every index is visible.
    if (hidden.isEmpty()) return null
    val result = IntArray(items.size)
    var count = 0
    items.forEachIndexed { index, item ->
        if (categoryId(item) !in hidden) {
            result[count++] = index
        }
    }
    // For ids [a, b, c] with b hidden, the result is [0, 2].
    return result.copyOf(count)
}

internal fun <T> visibleIndexes(
    indexes: IntArray,
    master: List<T>,
    hidden: Set<String>,
    categoryId: (T) -> String,
): IntArray {
    // When nothing is hidden, the same array instance is returned.
    if (hidden.isEmpty()) return indexes
    return indexes.map { index -> index }
        .filter { index -> categoryId(master[index]) !in hidden }
        .toIntArray()
}
