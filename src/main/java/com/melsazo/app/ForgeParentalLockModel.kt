package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryScope

// ----- rows ---------------------------------------------------------------

/**
 * Derive the full staged row set for the live tab. Order and section
 * grouping come from [forgeCategoryRows].
 *
 * [lockedIds] is the persisted lock set for this connection+catalog;
 * [staged] layers unsaved toggles on top.
 *
 * Virtual rows and any row without a real provider id are never locked or
 * staged.
 */
fun forgeLockRows(
    categories: List<CategoryEntry>,
    preferences: CategoryPreferences?,
    lockedIds: Set<String>,
    staged: Map<String, Boolean>,
): List<ForgeLockRow> = forgeCategoryRows(preferences ?: CategoryPreferences(), categories)
    .map { row ->
        val section = when (row.section) {
            ForgeCategorySection.Protected -> ForgeLockSection.Protected
            // Lock has no pinned concept: pinned rows render in Visible.
            ForgeCategorySection.Pinned,
            ForgeCategorySection.Visible,
            -> ForgeLockSection.Visible

            ForgeCategorySection.Hidden -> ForgeLockSection.Hidden
        }
        // Virtual entries and blank ids have nothing to persist, so they are never locked or
        // staged.
        val editable = !row.entry.isVirtual && row.entry.id.isNotBlank()
        val persistedLocked = editable && row.id in lockedIds
        ForgeLockRow(
            entry = row.entry,
            section = section,
            name = row.name,
            renamed = row.renamed,
            hidden = row.hidden,
            locked = persistedLocked,
            desiredLocked = if (editable) staged[row.id] ?: persistedLocked else false,
        )
    }

fun forgeLockCounts(rows: List<ForgeLockRow>): ForgeLockCounts {
    // Protected rows never enter the locked/unlocked counters.
    val countable = rows.filterNot { it.isProtected }
    val locked = countable.count { it.locked }
    // Unlocked is derived, e.g. 10 countable rows with 3 locked gives 7 unlocked.
    return ForgeLockCounts(countable.size, locked, countable.size - locked)
}

/**
 * The visible page: filter by segment, then by case-insensitive name match
 * over the EFFECTIVE name AND the original provider name. The query is
 * trimmed; blank disables matching. Order is preserved (never re-sorted).
 *
 * Protected rows surface ONLY in the All segment and ONLY when no search is
 * active.
 */
fun forgeFilterLockRows(
    rows: List<ForgeLockRow>,
    filter: ForgeLockFilter,
    query: String,
): List<ForgeLockRow> {
    // A whitespace-only query trims to empty and behaves as no search.
    val trimmed = query.trim()
    return rows.filter { row ->
        val segmentValue = when (filter) {
            // Search hides Protected rows; plain view shows them.
            ForgeLockFilter.All -> !(row.isProtected && trimmed.isNotEmpty())
            // Locked and Unlocked never show Protected rows, with or without a search.
            ForgeLockFilter.Locked -> !row.isProtected && row.locked
            ForgeLockFilter.Unlocked -> !row.isProtected && !row.locked
        }
        segmentValue && (trimmed.isEmpty() ||
            // Protected rows never reach a non-empty search, but guard the
            // predicate anyway so Search can never match them.
            !row.isProtected && (
                row.name.contains(trimmed, ignoreCase = true) ||
                    row.entry.originalName.contains(trimmed, ignoreCase = true)))
    }
}

// ----- staging persistence shape ------------------------------------------

/**
 * Expand the staging map into writes: for every catalog with staged changes,
 * the real (non-virtual, non-blank id) categories of that catalog's source,
 * grouped by staged value into one write per value, locks before unlocks.
 * Catalogs with no changes are skipped entirely.
 */
fun forgeLockWrites(
    staging: ForgeLockStaging,
    sources: List<ForgeCategoryManagerSource>,
): List<ForgeLockWrite> = CategoryCatalog.entries.flatMap { catalog ->
    val changes = staging[catalog]
    if (changes.isEmpty()) {
        emptyList()
    } else {
        // Only the first source for this catalog counts; staged ids outside its categories are
        // dropped, and with no source nothing is written.
        val allowed = sources.firstOrNull { it.catalog == catalog }
            ?.categories.orEmpty().filter { !it.isVirtual && it.id.isNotBlank() }
        // true comes first, so locks are written before unlocks; a value with no matching
        // categories yields no write.
        listOf(true, false).mapNotNull { locked ->
            val group = allowed.filter { changes[it.id] == locked }
            if (group.isEmpty()) null else ForgeLockWrite(catalog, locked, group)
        }
    }
}

// ----- save envelope -------------------------------------------------------

/** The outcome a feedback line can speak to, whether or not writes landed. */
fun ForgeLockSaveResult.asOutcome(): ForgeParentalOutcome = when (this) {
    ForgeLockSaveResult.Saved -> ForgeParentalOutcome.Success
    is ForgeLockSaveResult.Refused -> outcome
    is ForgeLockSaveResult.Partial -> outcome
}

/**
 * Apply writes in order, collapsing the per-write outcomes into one
 * [ForgeLockSaveResult]. Stops at the first non-Success: a failure on the
 * very first write is [ForgeLockSaveResult.Refused], a later one is
 * [ForgeLockSaveResult.Partial]. No writes at all is a Refused InvalidInput.
 */
suspend fun ForgeParentalGateway.applyLockWrites(
    connectionId: ConnectionId,
    writes: List<ForgeLockWrite>,
    pin: String,
): ForgeLockSaveResult {
    // An empty write list is reported as invalid input rather than Saved.
    if (writes.isEmpty()) return ForgeLockSaveResult.Refused(ForgeParentalOutcome.InvalidInput)
    writes.forEachIndexed { index, write ->
        val result = setCategoryLocks(
            scope = CategoryScope(connectionId, write.catalog),
            categories = write.categories,
            locked = write.locked,
            pin = pin,
        )
        if (result != ForgeParentalOutcome.Success) {
            // A failure on the first write means nothing landed, so the save is Refused. Later
            // failures leave earlier writes applied, so the result is Partial.
            return if (index == 0) ForgeLockSaveResult.Refused(result) else ForgeLockSaveResult.Partial(result)
        }
    }
    return ForgeLockSaveResult.Saved
}

// ----- enablement ------------------------------------------------------------

/**
 * Save needs the surface enabled, staged changes and no save in flight;
 * discard needs staged changes and no save in flight.
 */
fun forgeLockActions(
    staging: ForgeLockStaging,
    enabled: Boolean,
    saving: Boolean,
): ForgeLockActions {
    // canCancel ignores enabled, so changes can still be discarded while the surface is disabled.
    val changes = staging.changeCount
    return ForgeLockActions(
        pending = changes,
        canSave = enabled && changes > 0 && !saving,
        canCancel = changes > 0 && !saving,
    )
}
