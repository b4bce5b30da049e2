/*
 * Sorts any item type by added time or by title. Each item is wrapped in a CatalogSortEntry that
 * holds its index, normalized title, timestamp and id, and the entries are sorted with the
 * comparator picked by mode and then unwrapped. Every comparator ends in a stableId and then
 * original-index tiebreak, so items with equal keys still get a fixed order.
 */
package com.melsazo.app.shared.presentation.catalog

fun <T> sortCatalogItems(
    items: List<T>,
    mode: CatalogSortMode,
    titleOf: (T) -> String,
    providerAddedAtOf: (T) -> Long?,
    stableIdOf: (T) -> String,
): List<T> {
    // Lists of zero or one item come back as the same instance.
    if (items.size < 2) return items
    // Titles are trimmed and lowercased once here, so " Zoo" and "zoo" compare equal.
    val entries = items.mapIndexedTo(ArrayList(items.size)) { index, item ->
        CatalogSortEntry(
            item = item,
            originalIndex = index,
            normalizedTitle = titleOf(item).trim().lowercase(),
            providerAddedAt = providerAddedAtOf(item),
            stableId = stableIdOf(item),
        )
    }
    when (mode) {
        CatalogSortMode.RecentlyAdded -> entries.sortWith(temporalComparator(descending = true))
        CatalogSortMode.OldestAdded -> entries.sortWith(temporalComparator(descending = false))
        CatalogSortMode.TitleAscending -> entries.sortWith(titleComparator(descending = false))
        CatalogSortMode.TitleDescending -> entries.sortWith(titleComparator(descending = true))
    }
    return entries.map { it.item }
}

// Entries without a timestamp always sort last; ties fall back to ascending title order.
private fun <T> temporalComparator(descending: Boolean): Comparator<CatalogSortEntry<T>> = Comparator { left, right ->
    val leftTimestamp = left.providerAddedAt
    val rightTimestamp = right.providerAddedAt
    when {
        leftTimestamp == null && rightTimestamp != null -> 1
        leftTimestamp != null && rightTimestamp == null -> -1
        // Example: when descending, 200 versus 100 gives 100.compareTo(200) = -1, so 200 sorts
        // first.
        leftTimestamp != null && rightTimestamp != null && leftTimestamp != rightTimestamp -> {
            if (descending) rightTimestamp.compareTo(leftTimestamp) else leftTimestamp.compareTo(rightTimestamp)
        }
        else -> compareCatalogTitles(left, right, descending = false)
    }
}

private fun <T> titleComparator(descending: Boolean): Comparator<CatalogSortEntry<T>> = Comparator { left, right ->
    compareCatalogTitles(left, right, descending)
}

private fun <T> compareCatalogTitles(
    left: CatalogSortEntry<T>,
    right: CatalogSortEntry<T>,
    descending: Boolean,
): Int {
    val leftTitle = left.normalizedTitle
    val rightTitle = right.normalizedTitle
    val titleDelta = if (descending) {
        rightTitle.compareTo(leftTitle)
    } else {
        leftTitle.compareTo(rightTitle)
    }
    if (titleDelta != 0) return titleDelta
    // Equal titles fall back to ascending stableId, even for TitleDescending.
    left.stableId.compareTo(right.stableId).takeIf { it != 0 }?.let { return it }
    return left.originalIndex.compareTo(right.originalIndex)
}
