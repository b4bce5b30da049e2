/*
 * Holds category totals, with one field for each ForgeCategoryFilter value.
 */
package com.melsazo.app

data class ForgeCategoryCounts(
    val all: Int,
    val visible: Int,
    val pinned: Int,
    val hidden: Int,
) {
    /**
     * The when is exhaustive, so a new filter won't compile until it is mapped.
     */
    operator fun get(filter: ForgeCategoryFilter): Int = when (filter) {
        ForgeCategoryFilter.All -> all
        ForgeCategoryFilter.Visible -> visible
        ForgeCategoryFilter.Pinned -> pinned
        ForgeCategoryFilter.Hidden -> hidden
    }
}
