package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryEntry

/** One row derived from a category entry. */
data class ForgeLockRow(
    val entry: CategoryEntry,
    val section: ForgeLockSection,
    val name: String,
    /** Name carries a rename. */
    val renamed: Boolean,
    val hidden: Boolean,
    /** Committed lock state. */
    val locked: Boolean,
    /** Desired (rendered) state: staged override applied over [locked]. */
    val desiredLocked: Boolean,
) {
    /**
     * Read from the entry on each access, so it always matches it. Staging keys overrides by this
     * id, and a blank id makes the row protected.
     */
    val id: String get() = entry.id

    /** Virtual rows and rows with a blank id are protected and cannot be toggled. */
    val isProtected: Boolean get() = entry.isVirtual || entry.id.isBlank()

    /** True when the desired state differs from the committed state. */
    val changed: Boolean get() = desiredLocked != locked
}
