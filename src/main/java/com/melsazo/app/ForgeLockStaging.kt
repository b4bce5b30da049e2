package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryCatalog

/**
 * Staged lock overrides, kept per catalog. A staged value is recorded only when the desired state
 * differs from the committed state; reversing a toggle removes the override instead of staging a
 * no-op.
 */
data class ForgeLockStaging(
    /** catalog → (rowId → desiredLocked) for only that catalog's net-different overrides. */
    val byCatalog: Map<CategoryCatalog, Map<String, Boolean>> = emptyMap(),
) {
    /** Overrides for [catalog] only. */
    operator fun get(catalog: CategoryCatalog): Map<String, Boolean> = byCatalog[catalog].orEmpty()

    /** Total staged changes across all catalogs. */
    val changeCount: Int get() = byCatalog.values.sumOf { it.size }

    val isEmpty: Boolean get() = changeCount == 0

    /**
     * Toggle one row. A toggle back to the committed value removes the override; otherwise it is
     * staged. Protected rows are left unchanged. Other catalogs' overrides are carried through
     * untouched, and a catalog with no overrides left is dropped.
     */
    fun toggle(catalog: CategoryCatalog, row: ForgeLockRow): ForgeLockStaging {
        // Returning the same instance makes protected rows no-ops inside the fold in set.
        if (row.isProtected) return this
        val desired = !row.desiredLocked
        val catalogOverrides = byCatalog[catalog].orEmpty()
        val nextCatalog = when {
            // Flipping back to the committed value removes the key. For example, committed false,
            // staged true, toggle again: the override goes.
            desired == row.locked -> catalogOverrides - row.id
            else -> catalogOverrides + (row.id to desired)
        }
        // Dropping empty catalog maps keeps isEmpty true only when nothing is staged.
        val nextByCatalog =
            if (nextCatalog.isEmpty()) byCatalog - catalog else byCatalog + (catalog to nextCatalog)
        return copy(byCatalog = nextByCatalog)
    }

    /**
     * Stage every non-protected row in [rows] to [locked] for [catalog]. Rows already at that
     * state are untouched.
     */
    fun set(catalog: CategoryCatalog, rows: List<ForgeLockRow>, locked: Boolean): ForgeLockStaging {
        // Filtering on desiredLocked means each target is toggled once and lands exactly on
        // locked.
        val targets = rows.filter { !it.isProtected && it.desiredLocked != locked }
        return targets.fold(this) { staging, row -> staging.toggle(catalog, row) }
    }

    /**
     * Drop every staged override that already matches [lockedIds], the committed locked ids per
     * catalog. Catalogs with no overrides left are removed.
     */
    fun reconcile(lockedIds: Map<CategoryCatalog, Set<String>>): ForgeLockStaging {
        val pruned = byCatalog
            .mapValues { (catalog, overrides) ->
                val locked = lockedIds[catalog].orEmpty()
                // An override survives only while it still differs from the committed state. A
                // locked id staged as true is dropped.
                overrides.filter { (id, desired) -> locked.contains(id) != desired }
            }
        return copy(byCatalog = pruned.filterValues { it.isNotEmpty() })
    }
}
