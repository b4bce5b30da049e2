package com.melsazo.app

/**
 * focusedId may be null; before holds the ids shown before the change.
 */
internal class PendingFocus(
    val before: List<String>,
    val focusedId: String?,
    val policy: ForgeCategoryFocusPolicy
)
