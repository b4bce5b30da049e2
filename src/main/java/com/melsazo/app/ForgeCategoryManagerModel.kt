/*
 * Builds the data behind a category management screen. Live, movie and series category lists
 * become CategoryEntry sources, are resolved against saved CategoryPreferences into sectioned
 * rows, and are then counted, filtered and given per-row actions. Virtual categories are found by
 * matching ids against fixed built-in ids; they land in a Protected section and get no actions.
 * Focus helpers pick where focus lands after a list change. A move is previewed through a session
 * value that step replaces on each press, while the gateway forwards each preference call to the
 * shared repository.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryMove
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.preferences.category.ResolvedCategory
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.series.allSeriesCategory
import com.melsazo.app.shared.presentation.series.favoriteSeriesCategory
import com.melsazo.app.shared.presentation.series.continueWatchingSeriesCategory
import com.melsazo.app.shared.presentation.series.watchedSeriesCategory
import com.melsazo.app.shared.presentation.vod.allMoviesCategory
import com.melsazo.app.shared.presentation.vod.favoriteMoviesCategory
import com.melsazo.app.shared.presentation.vod.continueWatchingCategory
import com.melsazo.app.shared.presentation.vod.watchedMoviesCategory

import kotlinx.coroutines.flow.Flow

/**
 * Ids of the built-in movie categories; forgeMoviesCategorySource marks an entry virtual when its
 * id is in this set.
 */
private val MovieVirtualIds: Set<String> = setOf(
    allMoviesCategory,
    favoriteMoviesCategory,
    continueWatchingCategory,
    watchedMoviesCategory,
).map { it.id.value }.toSet()

/**
 * Ids of the built-in series categories, used the same way by forgeSeriesCategorySource.
 */
private val SeriesVirtualIds: Set<String> = setOf(
    allSeriesCategory,
    favoriteSeriesCategory,
    continueWatchingSeriesCategory,
    watchedSeriesCategory,
).map { it.id.value }.toSet()

/** Adapts the shared repository to the gateway. */
fun forgeCategoryPreferencesGateway(
    repository: CategoryPreferencesRepository,
): ForgeCategoryPreferencesGateway = object : ForgeCategoryPreferencesGateway {
    // Each override passes its arguments straight to the repository; the gateway holds no state
    // and adds no checks.
    override fun observe(scope: CategoryScope): Flow<CategoryPreferences> =
        repository.observe(scope)

    override suspend fun rename(scope: CategoryScope, category: CategoryEntry, alias: String) =
        repository.rename(scope, category, alias)

    override suspend fun restoreName(scope: CategoryScope, category: CategoryEntry) =
        repository.restoreName(scope, category)

    override suspend fun setHidden(scope: CategoryScope, category: CategoryEntry, hidden: Boolean) =
        repository.setHidden(scope, category, hidden)

    override suspend fun setPinned(scope: CategoryScope, category: CategoryEntry, pinned: Boolean) =
        repository.setPinned(scope, category, pinned)

    override suspend fun move(
        scope: CategoryScope,
        categories: List<CategoryEntry>,
        category: CategoryEntry,
        direction: CategoryMove,
    ) = repository.move(scope, categories, category, direction)

    override suspend fun resetOrder(scope: CategoryScope) = repository.resetOrder(scope)

    override suspend fun restoreAll(scope: CategoryScope) = repository.restoreAll(scope)
}

/** The inventories a source can manage. M3U sources only offer Live categories. */
fun forgeAvailableCategoryCatalogs(type: ConnectionType): List<CategoryCatalog> =
    if (type == ConnectionType.M3u) listOf(CategoryCatalog.Live)
    else CategoryCatalog.entries.toList()

/**
 * Output follows the order of the available catalogs, not the input order. A catalog with no
 * matching source is dropped, and for a repeated catalog only the first source is kept. For
 * example, an M3u type with sources [Movies, Live] yields just [Live].
 */
fun forgeCategoryManagerSources(
    type: ConnectionType,
    sources: List<ForgeCategoryManagerSource>,
): List<ForgeCategoryManagerSource> = forgeAvailableCategoryCatalogs(type)
    .mapNotNull { catalog -> sources.firstOrNull { it.catalog == catalog } }

/**
 * Entries keep the row order; a row counts as virtual when forgeLiveVirtualOf returns a non-null
 * value for its id.
 */
fun forgeLiveCategorySource(rows: List<LiveCategoryRow>) = ForgeCategoryManagerSource(
    CategoryCatalog.Live,
    rows.map { row ->
        CategoryEntry(row.id.value, row.name, isVirtual = forgeLiveVirtualOf(row.id) != null)
    },
)

/**
 * Entries keep the input order; the virtual flag comes only from membership in MovieVirtualIds.
 */
fun forgeMoviesCategorySource(categories: List<VodCategory>) = ForgeCategoryManagerSource(
    CategoryCatalog.Movies,
    categories.map { CategoryEntry(it.id.value, it.name, it.id.value in MovieVirtualIds) },
)

/**
 * Same as the movie source, but checked against SeriesVirtualIds.
 */
fun forgeSeriesCategorySource(categories: List<SeriesCategory>) = ForgeCategoryManagerSource(
    CategoryCatalog.Series,
    categories.map { CategoryEntry(it.id.value, it.name, it.id.value in SeriesVirtualIds) },
)

/** Label for a management-only virtual category, or null for a real one. */
fun forgeCategoryVirtualLabel(catalog: CategoryCatalog, id: String): ForgeCategoryVirtualLabel? =
    when (catalog) {
        // Live ids are compared against the category ids' value directly, while Movies and Series
        // compare against id.value of category objects; Favorites is the shared label for all
        // three catalogs.
        CategoryCatalog.Live -> when (id) {
            allChannelsCategory.value -> ForgeCategoryVirtualLabel.AllChannels
            favoritesCategory.value -> ForgeCategoryVirtualLabel.Favorites
            recentlyWatchedCategory.value -> ForgeCategoryVirtualLabel.Recent
            else -> null
        }
        CategoryCatalog.Movies -> when (id) {
            allMoviesCategory.id.value -> ForgeCategoryVirtualLabel.AllMovies
            favoriteMoviesCategory.id.value -> ForgeCategoryVirtualLabel.Favorites
            continueWatchingCategory.id.value -> ForgeCategoryVirtualLabel.ContinueWatching
            watchedMoviesCategory.id.value -> ForgeCategoryVirtualLabel.Watched
            else -> null
        }
        CategoryCatalog.Series -> when (id) {
            allSeriesCategory.id.value -> ForgeCategoryVirtualLabel.AllSeries
            favoriteSeriesCategory.id.value -> ForgeCategoryVirtualLabel.Favorites
            continueWatchingSeriesCategory.id.value -> ForgeCategoryVirtualLabel.ContinueWatching
            watchedSeriesCategory.id.value -> ForgeCategoryVirtualLabel.Watched
            else -> null
        }
    }

/**
 * Visible rows come from effectiveCategories and hidden rows from hiddenCategories, so which
 * categories are hidden and their order are decided by the preferences.
 */
fun forgeCategoryRows(
    preferences: CategoryPreferences,
    categories: List<CategoryEntry>,
): List<ForgeCategoryRow> {
    val visible = preferences.effectiveCategories(categories)
    val hidden = preferences.hiddenCategories(categories)
    // One running counter per section, indexed by the section's ordinal, so positions restart at 1
    // in each section.
    val sectionPositions = IntArray(ForgeCategorySection.entries.size)

    fun row(category: ResolvedCategory, section: ForgeCategorySection): ForgeCategoryRow {
        // Pre-increment makes the first row of a section position 1. For example, the sections
        // Pinned, Visible, Pinned get positions 1, 1, 2.
        val position = ++sectionPositions[section.ordinal]
        return ForgeCategoryRow(
            entry = category.category,
            section = section,
            name = category.displayName,
            renamed = category.customization.alias != null,
            position = position,
        )
    }

    // Every visible row is added before any hidden row, so hidden rows always come last in the
    // list.
    return buildList(visible.size + hidden.size) {
        visible.forEach { category ->
            add(row(category, when {
                // Virtual categories are protected regardless of any customization.
                category.category.isVirtual -> ForgeCategorySection.Protected
                // Pinned is tested after the virtual check, so a pinned virtual category still
                // goes to Protected.
                category.customization.pinned -> ForgeCategorySection.Pinned
                else -> ForgeCategorySection.Visible
            }))
        }
        hidden.forEach { add(row(it, ForgeCategorySection.Hidden)) }
    }
}

/**
 * Protected rows are not counted, so all excludes virtual categories. For example, 2 protected, 3
 * pinned, 5 visible and 1 hidden give all 9, visible 8, pinned 3, hidden 1.
 */
fun forgeCategoryCounts(rows: List<ForgeCategoryRow>): ForgeCategoryCounts {
    val pinned = rows.count { it.section == ForgeCategorySection.Pinned }
    val visible = rows.count { it.section == ForgeCategorySection.Visible }
    val hidden = rows.count { it.section == ForgeCategorySection.Hidden }
    val effective = visible + pinned
    return ForgeCategoryCounts(
        all = effective + hidden,
        visible = effective,
        pinned = pinned,
        hidden = hidden,
    )
}

fun forgeFilterCategoryRows(
    rows: List<ForgeCategoryRow>,
    filter: ForgeCategoryFilter,
    query: String,
): List<ForgeCategoryRow> {
    // Trimming makes a whitespace-only query count as no search.
    val normalizedQuery = query.trim()
    return rows.filter { row ->
        val matchesFilter = when (filter) {
            // Protected rows are only listed under All while no search is active.
            ForgeCategoryFilter.All -> !row.isProtected || normalizedQuery.isEmpty()
            // The Visible filter includes pinned rows, matching how forgeCategoryCounts reports
            // visible.
            ForgeCategoryFilter.Visible ->
                row.section == ForgeCategorySection.Pinned ||
                    row.section == ForgeCategorySection.Visible
            ForgeCategoryFilter.Pinned -> row.section == ForgeCategorySection.Pinned
            ForgeCategoryFilter.Hidden -> row.section == ForgeCategorySection.Hidden
        }
        // Search matches real categories by display name or original name.
        val matchesSearch = normalizedQuery.isEmpty() ||
            (!row.isProtected && (row.name.contains(normalizedQuery, ignoreCase = true) ||
                row.entry.originalName.contains(normalizedQuery, ignoreCase = true)))
        // A row must pass both tests; a protected row never matches a non-empty query, so a search
        // hides it under every filter.
        matchesFilter && matchesSearch
    }
}

fun forgeCategoryActions(
    row: ForgeCategoryRow,
    rows: List<ForgeCategoryRow>,
): List<ForgeCategoryAction> {
    // Protected (virtual) categories offer no actions.
    if (row.isProtected) return emptyList()
    return buildList {
        add(ForgeCategoryAction.Rename)
        if (row.renamed) add(ForgeCategoryAction.RestoreName)
        if (!row.hidden) {
            add(if (row.pinned) ForgeCategoryAction.Unpin else ForgeCategoryAction.Pin)
            // Move is offered only when another row shares this section in the given list. A lone
            // pinned row, for example, cannot be moved.
            if (rows.count { it.section == row.section } > 1) {
                add(ForgeCategoryAction.Move)
            }
            add(ForgeCategoryAction.Hide)
        } else {
            // Hidden rows offer Restore instead of Pin, Move and Hide, alongside Rename and, when
            // renamed, RestoreName.
            add(ForgeCategoryAction.Restore)
        }
    }
}

/** Returns the trimmed alias, or null when the input is blank. */
fun forgeCategoryAliasToSave(input: String): String? =
    input.trim().ifEmpty { null }

/** How focus should move after the given action changes the list. */
fun forgeCategoryFocusPolicy(action: ForgeCategoryAction): ForgeCategoryFocusPolicy =
    when (action) {
        // These actions leave the item in its section, so focus can stay on the same id.
        ForgeCategoryAction.Rename,
        ForgeCategoryAction.RestoreName,
        ForgeCategoryAction.Move -> ForgeCategoryFocusPolicy.FollowItem
        // These move the item to another section, so focus stays at the old index instead of
        // chasing the item.
        ForgeCategoryAction.Pin,
        ForgeCategoryAction.Unpin,
        ForgeCategoryAction.Hide,
        ForgeCategoryAction.Restore -> ForgeCategoryFocusPolicy.KeepPosition
    }

/**
 * Resolves where focus belongs after [before] is replaced by [after], as an ID
 * or null when nothing remains.
 */
fun forgeCategoryFocusAfterChange(
    before: List<String>,
    after: List<String>,
    focusedId: String?,
    policy: ForgeCategoryFocusPolicy,
): String? = when {
    // An empty result leaves nothing to focus, and no prior focus falls back to the first id.
    after.isEmpty() -> null
    focusedId == null -> after.first()
    policy == ForgeCategoryFocusPolicy.FollowItem && focusedId in after -> focusedId
    // Keep the previous position, clamped to the new list.
    else -> {
        // Worked example: before [a, b, c], after [a, c], with b focused under KeepPosition, gives
        // index 1 and so c. With c focused, index 2 is clamped to lastIndex 1, which also gives c.
        val index = before.indexOf(focusedId)
        // If the focused id was not in before, it is kept when still present, else focus goes to
        // the first id.
        if (index >= 0) after[index.coerceAtMost(after.lastIndex)]
        else if (focusedId in after) focusedId
        else after.first()
    }
}

/**
 * Returns null for an unknown, virtual or hidden category. Otherwise the session starts with
 * origin and preview both equal to the given preferences.
 */
fun forgeStartCategoryMove(
    preferences: CategoryPreferences,
    categories: List<CategoryEntry>,
    categoryId: String,
): ForgeCategoryMoveSession? {
    val category = categories.firstOrNull { it.id == categoryId } ?: return null
    if (category.isVirtual || preferences.customizations[categoryId]?.hidden == true) return null
    // Only real, non-hidden entries take part in a move, in their given order, so a step never
    // swaps with a virtual or hidden category.
    val management = categories.filter { entry ->
        !entry.isVirtual && preferences.customizations[entry.id]?.hidden != true
    }
    return ForgeCategoryMoveSession(categoryId, preferences, preferences, management)
}

/**
 * A boundary press returns the same value, so repeated presses on an
 * already-first category do not grow the step list.
 *
 * Pressing the opposite direction cancels the immediately preceding step. Once
 * no steps remain the preview is reset to [ForgeCategoryMoveSession.origin].
 */
fun ForgeCategoryMoveSession.step(direction: CategoryMove): ForgeCategoryMoveSession {
    // If the category is not among the managed entries, the session is returned unchanged.
    val category = management.firstOrNull { it.id == categoryId } ?: return this
    val moved = preview.moved(management, category, direction)
    if (moved == preview) return this
    val previous = steps.lastOrNull()
    // A direction whose offset is the negation of the last step's offset removes that step instead
    // of being added. For example, steps [d1, d2] followed by the reverse of d2 become [d1] and
    // the preview becomes the moved result. If the list ends up empty, the preview is reset to
    // origin.
    val nextSteps =
        if (previous?.offset == -direction.offset) steps.dropLast(1)
        else steps + direction
    return copy(
        preview = if (nextSteps.isEmpty()) origin else moved,
        steps = nextSteps,
    )
}
