/*
 * Chooses which category or movie should take focus among the currently visible items, and returns
 * both its id and its position in that list. Each function tries the requested id first and then
 * falls back. It returns null only when the visible list is empty.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId

object MoviesVisibleFocus {
    fun category(
        preferredId: VodCategoryId?,
        selectedId: VodCategoryId?,
        visibleCategories: List<VodCategory>,
    ): VisibleCategoryFocus? {
        // A preferred id that is missing from the visible list is skipped, so a filtered-out item
        // never gets focus.
        preferredId?.let { preferred ->
            val index = visibleCategories.indexOfFirst { it.id == preferred }
            if (index >= 0) return VisibleCategoryFocus(id = preferred, index = index)
        }

        // With neither id visible, focus falls to the first category.
        selectedId?.let { selected ->
            val index = visibleCategories.indexOfFirst { it.id == selected }
            if (index >= 0) return VisibleCategoryFocus(id = selected, index = index)
        }

        return visibleCategories.firstOrNull()?.let { category ->
            VisibleCategoryFocus(id = category.id, index = 0)
        }
    }

    fun movie(
        preferredId: VodMovieId?,
        visibleMovies: List<VodMovie>,
        fallbackIndex: Int = 0,
    ): VisibleMovieFocus? {
        preferredId?.let { preferred ->
            val index = visibleMovies.indexOfFirst { it.id == preferred }
            if (index >= 0) return VisibleMovieFocus(id = preferred, index = index)
        }

        if (visibleMovies.isEmpty()) return null

        // Clamping keeps the fallback in range: fallbackIndex 7 with five movies gives index 4,
        // and -1 gives 0.
        val safeIndex = fallbackIndex.coerceIn(0, visibleMovies.lastIndex)
        return VisibleMovieFocus(
            id = visibleMovies[safeIndex].id,
            index = safeIndex,
        )
    }
}
