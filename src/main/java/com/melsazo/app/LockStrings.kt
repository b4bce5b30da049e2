/*
 * Holds the lock screen's texts. Enum-specific labels are picked from lists by ordinal, so each
 * list must follow its enum's declaration order. Two texts are built rather than returned: the
 * original-name line and the empty-state message.
 */
package com.melsazo.app

internal class LockStrings(
    val eyebrow: String,
    val title: String,
    val catalogHeader: String,
    val filterHeader: String,
    val batchHeader: String,
    val statusHeader: String,
    private val filters: List<String>,
    private val sections: List<String>,
    private val virtualLabels: List<String>,
    val search: String,
    val loading: String,
    val unavailable: String,
    val notEnabled: String,
    val catalogLoading: String,
    val catalogFailed: String,
    val protectedCaption: String,
    val protectedHint: String,
    val lockedTag: String,
    val unlockedTag: String,
    val hiddenTag: String,
    val renamedTag: String,
    val willLock: String,
    val willUnlock: String,
    private val originalFormat: String,
    val lockShown: String,
    val unlockShown: String,
    val noPending: String,
    val save: String,
    val discard: String,
    val keepEditing: String,
    val discardTitle: String,
    val discardMessage: String,
    val saveTitle: String,
    val saved: String,
    val partial: String,
    val notSaved: String,
    val hintToggle: String,
    val hintFilters: String,
    val hintExit: String,
    val keyBack: String,
    private val emptyCatalog: String,
    private val emptySearch: String,
    private val emptyLocked: String,
    private val emptyUnlocked: String,
) {
    /**
     * A list shorter than the enum throws IndexOutOfBoundsException here, as do the other ordinal
     * lookups.
     */
    fun filter(filter: ForgeLockFilter): String = filters[filter.ordinal]

    fun section(section: ForgeLockSection): String = sections[section.ordinal]

    fun virtual(label: ForgeCategoryVirtualLabel): String = virtualLabels[label.ordinal]

    /**
     * String.format is called with the name as its only argument.
     */
    fun original(name: String): String = originalFormat.format(name)

    /** Feedback after a save: all written, some written, or nothing written. */
    fun saveFeedback(result: ForgeLockSaveResult): String = when (result) {
        ForgeLockSaveResult.Saved -> saved
        is ForgeLockSaveResult.Partial -> partial
        is ForgeLockSaveResult.Refused -> notSaved
    }

    /**
     * An empty catalog takes precedence over searching, and searching over the filter. For
     * example, catalogEmpty false, searching true and filter Locked give emptySearch. Filters
     * other than Locked and Unlocked fall back to emptyCatalog.
     */
    fun empty(filter: ForgeLockFilter, searching: Boolean, catalogEmpty: Boolean): String = when {
        catalogEmpty -> emptyCatalog
        searching -> emptySearch
        filter == ForgeLockFilter.Locked -> emptyLocked
        filter == ForgeLockFilter.Unlocked -> emptyUnlocked
        else -> emptyCatalog
    }
}
