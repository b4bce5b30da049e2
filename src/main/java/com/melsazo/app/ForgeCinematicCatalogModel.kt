/*
 * Helpers behind the catalog grid screen: they size the poster grid, compute scroll deltas that
 * keep a focused card or row in view, split raw titles into a main title and short tags, and turn
 * an item plus its cached metadata into image phases, rating labels, context lines and artwork.
 * Focus helpers pick a target by preferred id, then fallback id, then a clamped index. Category
 * helpers filter, order and decide when a focused category is committed.
 */
package com.melsazo.app

import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

const val CatalogGridGapDp = 12
private const val CatalogMinColumns = 3
private const val CatalogMaxColumns = 10

/**
 * Adding one gap to the width accounts for the last column having no trailing gap; e.g. 500dp
 * gives 512 / 102 = 5 columns, and the result is clamped to 3..10.
 */
fun forgeCatalogGridColumns(gridWidthDp: Int): Int {
    val minimumColumnDp = CatalogPosterMinWidthDp + CatalogGridGapDp
    return ((gridWidthDp + CatalogGridGapDp) / minimumColumnDp)
        .coerceIn(CatalogMinColumns, CatalogMaxColumns)
}

// Returns the scroll delta needed to bring an item fully inside the container, keeping the given margin.
fun forgeCatalogEdgeScroll(
    offset: Float,
    size: Float,
    container: Float,
    margin: Float,
): Float {
    // An item at least as large as the container cannot fit, so its start is aligned with the
    // container's start.
    if (size >= container) return offset
    // The margin is capped at half the spare space so both edge margins fit; e.g. container 100,
    // size 40, margin 10 gives inset 10 and trailingStart 50, so offset 5 yields -5, offset 60
    // yields 10, and 10..50 yields 0.
    val inset = margin.coerceIn(0f, ((container - size) / 2f).coerceAtLeast(0f))
    val trailingStart = container - size - inset
    return when {
        offset < inset -> offset - inset
        offset > trailingStart -> offset - trailingStart
        else -> 0f
    }
}

// Keeps the focused row pinned right below the leading area; falls back to edge scrolling when it doesn't fit.
fun forgeCatalogRowPinScroll(
    offset: Float,
    size: Float,
    container: Float,
    lead: Float,
    gap: Float,
    margin: Float,
    scrolled: Boolean,
): Float {
    // The reserve leaves room for the lead area plus one whole row above the pinned row.
    val pinnedStride = gap + size
    val pinnedReserve = lead + pinnedStride
    // If the reserve, the row and the margin cannot all fit, pinning is impossible and plain edge
    // scrolling is used.
    if (pinnedReserve + size + margin > container) {
        return forgeCatalogEdgeScroll(offset, size, container, margin)
    }
    // Once scrolled, a row only counts as naturally placed when its offset sits within 1px of the
    // pinned grid pinnedReserve + n * stride.
    val natural = !scrolled || run {
        val row = ((offset - pinnedReserve) / pinnedStride).roundToInt()
        row >= 0 && abs(offset - (pinnedReserve + row * pinnedStride)) <= 1f
    }
    // Before any scroll a row only has to clear the lead area; after scrolling it must sit at or
    // below the pinned slot.
    val revealThreshold = if (scrolled) pinnedReserve - 1f else lead - 1f
    val fullyVisible = offset >= revealThreshold &&
        offset + size <= container - margin
    if (natural && fullyVisible) return 0f
    // Moves the row exactly to the pinned slot; e.g. lead 100, gap 10, size 50 gives reserve 160,
    // so an offset of 130 after scrolling returns -30.
    return offset - pinnedReserve
}

/**
 * Null parts are dropped, so an item with only a year yields a single entry.
 */
fun ForgeCatalogContext.metaParts(duration: (Long) -> String): List<String> =
    listOfNotNull(year?.toString(), genre, durationMinutes?.let(duration))

/**
 * Matches a leading 2 to 8 character code such as "EN" followed by a spaced dash, en dash or pipe
 * and then more text.
 */
private val CatalogTagPrefix = Regex("^([A-Z0-9+&!-]{2,8})\\s+[-–|]\\s+(?=\\S)")
/**
 * Matches a trailing bracketed code such as " [HD]".
 */
private val CatalogTagSuffix = Regex("\\s*\\[([A-Z0-9+& -]{1,10})]\\s*$")

/**
 * Rejects plain words longer than four letters such as "MULTI" unless they contain a digit, '+' or
 * '-', as "4K" does.
 */
private fun looksLikeLabel(token: String): Boolean =
    token.any(Char::isLetterOrDigit) &&
        (token.length <= 4 || token.any { it.isDigit() || it == '+' || it == '-' })

fun forgeCatalogTitleParts(raw: String): ForgeCatalogTitle {
    var text = raw.trim()
    val tags = mutableListOf<String>()
    // Peels at most two prefix tags; a rejected match leaves text unchanged, so the second pass
    // rejects it again.
    repeat(2) {
        val match = CatalogTagPrefix.find(text) ?: return@repeat
        val tag = match.groupValues[1]
        val remainder = text.substring(match.value.length)
        // A tag is only taken if letters or digits remain, so the title is never stripped to
        // nothing.
        if (looksLikeLabel(tag) && remainder.any(Char::isLetterOrDigit)) {
            tags += tag
            text = remainder
        }
    }
    // e.g. "EN - 4K - Movie [HD]" ends here with tags EN, 4K and HD and text "Movie".
    CatalogTagSuffix.find(text)?.let { match ->
        val tag = match.groupValues[1].trim()
        val without = text.substring(0, match.range.first)
        if (tag.any(Char::isLetterOrDigit) && without.any(Char::isLetterOrDigit)) {
            tags += tag
            text = without
        }
    }
    // Falls back to the trimmed raw string when the cleaned title is blank.
    val main = forgeVodDisplayTitle(text).ifBlank { raw.trim() }
    return ForgeCatalogTitle(main, tags.distinct())
}

const val CatalogPosterAspect = 2f / 3f
const val CatalogPosterMinWidthDp = 90

const val CatalogCategoryCommitDebounceMs = 350L

const val CatalogContextDebounceMs = 220L

const val CatalogBackdropSettleMs = 320L

/**
 * A null or blank URL goes straight to Missing, since no load will ever start.
 */
fun forgeCatalogInitialImagePhase(url: String?): ForgeCatalogImagePhase =
    if (url.isNullOrBlank()) ForgeCatalogImagePhase.Missing else ForgeCatalogImagePhase.Loading

/**
 * Titles go inside the card when no image is shown and below it while an image loads or is shown.
 */
fun forgeCatalogTitlePlacement(phase: ForgeCatalogImagePhase): ForgeCatalogTitlePlacement =
    when (phase) {
        ForgeCatalogImagePhase.Loading,
        ForgeCatalogImagePhase.Ready,
        -> ForgeCatalogTitlePlacement.Below
        ForgeCatalogImagePhase.Failed,
        ForgeCatalogImagePhase.Missing,
        -> ForgeCatalogTitlePlacement.Inside
    }

fun forgeCatalogShowsImageUnavailable(phase: ForgeCatalogImagePhase): Boolean =
    phase == ForgeCatalogImagePhase.Failed

fun forgeCatalogPosterIndicators(item: ForgeCatalogItem): ForgeCatalogPosterIndicators =
    ForgeCatalogPosterIndicators(
        item.tags.firstOrNull()?.takeIf { it.isNotBlank() },
        item.favorite,
        item.watched,
    )

/**
 * The hash wraps on Int overflow and may be negative, so +360 then % 360 keeps it in 0..359;
 * trimming and lowercasing give "Movie" and " movie" the same hue.
 */
fun forgeCatalogPlaceholderHue(title: String): Float =
    ((title.trim().lowercase().fold(0) { acc, ch -> 31 * acc + ch.code } % 360) + 360) % 360f

fun forgeCatalogFilterCategories(categories: List<ForgeCatalogCategory>, query: String): List<ForgeCatalogCategory> {
    val needle = query.trim()
    // A blank query returns the list unfiltered.
    if (needle.isEmpty()) return categories
    return categories.filter { it.name.contains(needle, ignoreCase = true) }
}

/**
 * Virtual categories come first; each group keeps its original order.
 */
fun forgeCatalogOrderedCategories(categories: List<ForgeCatalogCategory>): List<ForgeCatalogCategory> =
    categories.filter { it.virtual != null } + categories.filter { it.virtual == null }

fun forgeCatalogResolveFocus(
    preferredId: String?,
    ids: List<String>,
    fallbackId: String? = null,
    fallbackIndex: Int = 0,
): ForgeCatalogFocusTarget? {
    // Null only for an empty list; otherwise an index is always found, e.g. fallbackIndex 9 with 3
    // ids yields index 2.
    if (ids.isEmpty()) return null
    if (preferredId != null) {
        val index = ids.indexOf(preferredId)
        if (index >= 0) return ForgeCatalogFocusTarget(preferredId, index)
    }
    if (fallbackId != null) {
        val index = ids.indexOf(fallbackId)
        if (index >= 0) return ForgeCatalogFocusTarget(fallbackId, index)
    }
    val clamped = fallbackIndex.coerceIn(0, ids.lastIndex)
    return ForgeCatalogFocusTarget(ids[clamped], clamped)
}

/**
 * Columns are raised to at least 1 so zero columns neither mark every index nor divide by zero
 * below.
 */
fun forgeCatalogIsFirstRow(index: Int, columns: Int): Boolean =
    index < columns.coerceAtLeast(1)

fun forgeCatalogIsFirstColumn(index: Int, columns: Int): Boolean =
    index % columns.coerceAtLeast(1) == 0

/**
 * Commits only when focus is still on the same category it was on and that category is not already
 * selected.
 */
fun forgeCatalogShouldCommitCategory(
    selectOnFocus: Boolean,
    focusedId: String?,
    stillFocusedId: String?,
    selectedId: String,
): Boolean = selectOnFocus && focusedId != null && focusedId == stillFocusedId && focusedId != selectedId

fun forgeCatalogDurationMinutes(seconds: Long?): Long? = ForgeFormats.durationMinutes(seconds)

fun forgeCatalogRatingLabel(
    itemRating: String?,
    cachedRating: Double?,
    locale: Locale = Locale.getDefault(),
): String? {
    // A positive, finite cached rating wins over the item's own text.
    cachedRating?.takeIf { it > 0.0 && it.isFinite() }?.let {
        return ForgeFormats.decimal(it, 1, locale)
    }
    // Accepts a comma decimal separator, so "7,5" parses as 7.5; zero, negative, non-finite or
    // unparsable values give no label.
    val parsed = itemRating?.trim()?.replace(',', '.')?.toDoubleOrNull()
    if (parsed == null || parsed <= 0.0 || !parsed.isFinite()) return null
    return ForgeFormats.decimal(parsed, 1, locale)
}

fun forgeCatalogContext(
    item: ForgeCatalogItem,
    cached: CachedMediaMetadata?,
    locale: Locale = Locale.getDefault(),
): ForgeCatalogContext =
    ForgeCatalogContext(
        title = item.title,
        year = item.year ?: cached?.year,
        genre = cached?.genre?.trim()?.takeIf { it.isNotEmpty() },
        durationMinutes = forgeCatalogDurationMinutes(cached?.durationSeconds),
        rating = forgeCatalogRatingLabel(item.rating, cached?.rating, locale),
        plot = cached?.plot?.trim()?.takeIf { it.isNotEmpty() },
        favorite = item.favorite,
        watched = item.watched,
    )

fun forgeCatalogArtwork(
    item: ForgeCatalogItem,
    cached: CachedMediaMetadata?,
): ForgeArtwork? {
    // Preference order is cached backdrop, then cached poster, then the item image; blank URLs
    // count as absent.
    cached?.backdropUrl?.takeIf { it.isNotBlank() }?.let {
        return ForgeArtwork(it, ForgeArtworkKind.Backdrop)
    }
    (cached?.posterUrl?.takeIf { it.isNotBlank() } ?: item.imageUrl?.takeIf { it.isNotBlank() })
        ?.let { return ForgeArtwork(it, ForgeArtworkKind.Poster) }
    return null
}

fun forgeCatalogPanelArtwork(
    item: ForgeCatalogItem?,
    cached: CachedMediaMetadata?,
    dynamicBackground: Boolean,
): ForgeArtwork? =
    if (!dynamicBackground || item == null) null else forgeCatalogArtwork(item, cached)

fun forgeCatalogEmptyKind(state: ForgeCatalogState): ForgeCatalogEmpty {
    val virtual = state.categories.firstOrNull { it.id == state.selectedCategoryId }?.virtual
    return when {
        // An active search overrides the kind of the selected category.
        state.searchQuery.isNotBlank() -> ForgeCatalogEmpty.NoResults
        virtual == ForgeCatalogVirtual.Favorites -> ForgeCatalogEmpty.NoFavorites
        virtual == ForgeCatalogVirtual.ContinueWatching -> ForgeCatalogEmpty.NothingToContinue
        virtual == ForgeCatalogVirtual.Watched -> ForgeCatalogEmpty.NoWatched
        else -> ForgeCatalogEmpty.NoItems
    }
}

fun forgeCatalogSortModes(): List<CatalogSortMode> = CatalogSortMode.entries.toList()

fun forgeCatalogFocusIndex(items: ForgeCatalogItemSource, targetId: String?, fallbackIndex: Int = 0): Int {
    // -1 only for an empty source; an unmatched target falls back to the clamped index.
    if (items.isEmpty()) return -1
    val exact = items.indexOfId(targetId)
    if (exact >= 0) return exact
    return fallbackIndex.coerceIn(0, items.size - 1)
}
