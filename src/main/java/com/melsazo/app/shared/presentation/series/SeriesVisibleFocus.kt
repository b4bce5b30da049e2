/*
 * Chooses which visible series category or series item gets focus, and returns its id together
 * with its position in the given list. It returns null when the list is empty. Ids are matched by
 * a linear scan, and the first matching entry wins.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem

public object SeriesVisibleFocus {
    // Prefers the requested category, then the selected one, then the first visible one.
    public fun category(
        preferredId: SeriesCategoryId?,
        selectedId: SeriesCategoryId?,
        visible: List<SeriesCategory>,
    ): VisibleSeriesCategoryFocus? {
        preferredId?.let { id ->
            val index = visible.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            // A preferred id that is absent from the visible list does not end the search; it
            // falls through to the selected id.
            if (index != null) return VisibleSeriesCategoryFocus(id, index)
        }
        selectedId?.let { id ->
            val index = visible.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            if (index != null) return VisibleSeriesCategoryFocus(id, index)
        }
        // Only an empty visible list reaches null here; otherwise the first entry is focused at
        // index 0.
        return visible.firstOrNull()?.let { VisibleSeriesCategoryFocus(it.id, 0) }
    }

    public fun series(
        preferredId: SeriesId?,
        visible: List<SeriesItem>,
        fallbackIndex: Int = 0,
    ): VisibleSeriesFocus? {
        // An unmatched preferred id falls back to the index rather than returning null.
        preferredId?.let { id ->
            val index = visible.indexOfFirst { it.id == id }.takeIf { it >= 0 }
            if (index != null) return VisibleSeriesFocus(id, index)
        }
        // Clamps the fallback index into the visible range; an empty list yields no focus.
        val index = fallbackIndex.coerceIn(0, visible.lastIndex.coerceAtLeast(0))
        return visible.getOrNull(index)?.let { VisibleSeriesFocus(it.id, index) }
    }
}
