/*
 * Exercises the catalog helpers with fixed categories and an item source built from ids, where
 * each id doubles as its item's fields. Category tests cover ordering and search; item tests cover
 * focus lookup by id and the empty-state choice.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.WatchedState
import org.junit.Assert.assertEquals
import org.junit.Test

/** The cinematic catalog's category search, category order, focus after a re-sort or search, and empty state. */
class ForgeCatalogModelTest {
    /**
     * All and Favorites are virtual, while Drama and Kids drama are plain provider categories.
     */
    private val all = ForgeCatalogCategory("all", "All movies", ForgeCatalogVirtual.All)
    private val drama = ForgeCatalogCategory("7", "Drama")
    private val dramaKids = ForgeCatalogCategory("9", "Kids drama")
    private val favorites = ForgeCatalogCategory("fav", "Favorites", ForgeCatalogVirtual.Favorites)

    @Test
    fun categorySearchTrimsAndIgnoresCaseAndVirtualCategoriesLead() {
        val ordered = forgeCatalogOrderedCategories(listOf(drama, all, dramaKids, favorites))
        // Virtual categories come first, All then Favorites, followed by the plain ones.
        assertEquals(listOf(all, favorites, drama, dramaKids), ordered)
        // Both plain names contain "drama", and neither virtual name matches.
        assertEquals(listOf(drama, dramaKids), forgeCatalogFilterCategories(ordered, "  DRAMA "))
        // A blank query filters nothing.
        assertEquals(ordered, forgeCatalogFilterCategories(ordered, "   "))
    }

    @Test
    fun focusFollowsItsItemThroughAReorderAndAnActiveSearchNamesTheEmptyState() {
        // The source exposes a size, an id at each index and an item builder, all read from the
        // given ids.
        fun source(vararg ids: String) = ForgeCatalogItemSource(ids.size, { ids[it] }, {
            ForgeCatalogItem(ids[it], ids[it], ids[it], null, null, null, false, WatchedState.Unwatched, emptyList())
        })
        // Focus follows "a" to index 2 even though it was last at 0.
        assertEquals(2, forgeCatalogFocusIndex(source("c", "b", "a"), "a", 0))
        // With the item gone, the old index 5 is clamped to the last index, 1.
        assertEquals(1, forgeCatalogFocusIndex(source("c", "b"), "gone", 5))
        // An empty source gives -1.
        assertEquals(-1, forgeCatalogFocusIndex(source(), "a"))
        val state = ForgeCatalogState(
            ForgeCatalogKind.Movies, "c1", "Home", listOf(all, favorites), "fav", source(), searchQuery = "zz",
        )
        // With search text, the empty state is NoResults even though Favorites is selected.
        assertEquals(ForgeCatalogEmpty.NoResults, forgeCatalogEmptyKind(state))
        // Without search, an empty Favorites category gives NoFavorites.
        assertEquals(ForgeCatalogEmpty.NoFavorites, forgeCatalogEmptyKind(state.copy(searchQuery = "")))
    }
}
