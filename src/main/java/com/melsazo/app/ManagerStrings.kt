/*
 * Supplies the category manager's display text in three ways. Plain labels are exposed directly.
 * Labels keyed by an enum are looked up by position in parallel lists. Message templates stay
 * private behind functions that fill in a name or numbers.
 */
package com.melsazo.app

/**
 * Localized texts for the category manager screen; the format strings are filled in by the helper functions.
 */
internal class ManagerStrings(
    val eyebrow: String,
    val title: String,
    val catalogHeader: String,
    val filterHeader: String,
    val statusHeader: String,
    private val filters: List<String>,
    private val sections: List<String>,
    private val actions: List<String>,
    private val virtualLabels: List<String>,
    val search: String,
    val loading: String,
    val protectedCaption: String,
    val protectedHint: String,
    val renamedTag: String,
    private val originalFormat: String,
    val orderCustom: String,
    val orderProvider: String,
    val resetOrder: String,
    val restoreAll: String,
    val restoreAllConfirm: String,
    val resetOrderTitle: String,
    val restoreAllTitle: String,
    val menuEyebrow: String,
    val renameTitle: String,
    val renameField: String,
    val renameEmpty: String,
    val save: String,
    val cancel: String,
    val hintActions: String,
    val hintFilters: String,
    val hintExit: String,
    val hintMove: String,
    val hintConfirm: String,
    val hintCancel: String,
    val keyBack: String,
    private val movingFormat: String,
    private val movePositionFormat: String,
    private val renamedFormat: String,
    private val nameRestoredFormat: String,
    private val pinnedFormat: String,
    private val unpinnedFormat: String,
    private val hiddenFormat: String,
    private val restoredFormat: String,
    val orderSaved: String,
    val orderReset: String,
    val allRestored: String,
    val moveCancelled: String,
    val saveFailed: String,
    private val emptyCatalog: String,
    private val emptySearch: String,
    private val emptyVisible: String,
    private val emptyPinned: String,
    private val emptyHidden: String
) {
    // Indexes by ordinal, so filters must hold one entry per enum constant in declaration order; a
    // shorter list throws IndexOutOfBoundsException.
    fun filter(filter: ForgeCategoryFilter): String = filters[filter.ordinal]

    // The same ordinal rule applies here, so sections must follow the enum's declaration order.
    fun section(section: ForgeCategorySection): String = sections[section.ordinal]

    // actions must likewise match ForgeCategoryAction's ordinal order.
    fun action(action: ForgeCategoryAction): String = actions[action.ordinal]

    fun virtual(label: ForgeCategoryVirtualLabel): String = virtualLabels[label.ordinal]

    // Uses String.format with the default locale; a template that expects more arguments than it
    // is given throws, and extra arguments are ignored.
    fun original(name: String): String = originalFormat.format(name)

    fun moving(name: String): String = movingFormat.format(name)

    // Passes the two integers in order, so a template such as "%d of %d" with position 3 and total
    // 10 gives "3 of 10".
    fun movePosition(position: Int, total: Int): String = movePositionFormat.format(position, total)

    fun renamed(name: String): String = renamedFormat.format(name)

    fun nameRestored(name: String): String = nameRestoredFormat.format(name)

    fun pinned(name: String): String = pinnedFormat.format(name)

    fun unpinned(name: String): String = unpinnedFormat.format(name)

    fun hidden(name: String): String = hiddenFormat.format(name)

    fun restored(name: String): String = restoredFormat.format(name)

    // Returns the first matching case, so an empty catalog wins over an active search, which wins
    // over the filter text; for example, catalogEmpty true and searching true gives emptyCatalog.
    fun empty(filter: ForgeCategoryFilter, searching: Boolean, catalogEmpty: Boolean): String =
        when {
            catalogEmpty -> emptyCatalog
            searching -> emptySearch
            // The filter texts apply only when the catalog has entries and no search is active,
            // and any other filter value falls back to emptyCatalog.
            filter == ForgeCategoryFilter.Visible -> emptyVisible
            filter == ForgeCategoryFilter.Pinned -> emptyPinned
            filter == ForgeCategoryFilter.Hidden -> emptyHidden
            else -> emptyCatalog
        }
}
