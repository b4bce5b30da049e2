/*
 * Enumerates four category filters that match the fields of ForgeCategoryCounts.
 */
package com.melsazo.app

enum class ForgeCategoryFilter {
    All,
    Visible,
    Pinned,
    Hidden,
}
