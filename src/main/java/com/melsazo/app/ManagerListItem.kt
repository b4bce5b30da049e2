/*
 * Models each entry of the manager list as either a section header with a count or a category row,
 * and gives each one a string key.
 */
package com.melsazo.app

internal sealed interface ManagerListItem {
    val key: String

    data class Header(
        val section: ForgeCategorySection,
        val count: Int
    ) : ManagerListItem {
        /**
         * The different prefixes keep header keys and row keys from ever colliding.
         */
        override val key: String
            get() = "header:${section.name}"
    }

    data class Item(val row: ForgeCategoryRow) : ManagerListItem {
        override val key: String
            get() = "row:${row.id}"
    }
}
