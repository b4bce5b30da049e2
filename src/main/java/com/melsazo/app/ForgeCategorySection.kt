package com.melsazo.app

/**
 * The sections of the category manager, in list order. ManagerStrings reads its section labels by
 * ordinal, so the order must match that list.
 */
enum class ForgeCategorySection {
    Protected,
    Pinned,
    Visible,
    Hidden,
}
