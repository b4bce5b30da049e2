/*
 * Flat entries for the lock list: section headers with a count, and rows, with "header:" and
 * "row:" key prefixes so the two kinds never share a key.
 */
package com.melsazo.app

internal sealed interface LockListItem {
    val key: String

    data class Header(
        val section: ForgeLockSection,
        val count: Int,
    ) : LockListItem {
        override val key: String
            get() = "header:${section.name}"
    }

    data class Item(val row: ForgeLockRow) : LockListItem {
        override val key: String
            get() = "row:${row.id}"
    }
}
