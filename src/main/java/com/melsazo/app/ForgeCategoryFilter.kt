package com.melsazo.app

/**
 * Each value selects one ForgeCategoryCounts field through that class's get operator.
 */
internal enum class ForgeCategoryFilter {
    All,
    Visible,
    Pinned,
    Hidden,
}
