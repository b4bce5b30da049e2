/*
 * Immutable stack of open panels, each paired with its opening action; every change returns a new
 * stack.
 */
package com.melsazo.app

data class CinematicPanelStack(
    val entries: List<Pair<CinematicPanel, CinematicAction>> = emptyList(),
) {
    val top: CinematicPanel? get() = entries.lastOrNull()?.first
    val isOpen: Boolean get() = entries.isNotEmpty()

    /**
     * Reopening the top panel returns this unchanged.
     */
    fun open(panel: CinematicPanel, from: CinematicAction): CinematicPanelStack =
        if (top == panel) this else copy(entries = entries + (panel to from))

    fun back(): Pair<CinematicPanelStack, CinematicAction?> {
        val last = entries.lastOrNull() ?: return this to null
        return copy(entries = entries.dropLast(1)) to last.second
    }

    /**
     * Yields the bottom entry's opening action, or null when already empty.
     */
    fun closeAll(): Pair<CinematicPanelStack, CinematicAction?> =
        copy(entries = emptyList()) to entries.firstOrNull()?.second
}
