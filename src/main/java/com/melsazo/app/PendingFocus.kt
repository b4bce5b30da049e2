package com.melsazo.app

/**
 * Both the entries of before and focusedId may be null.
 */
private class PendingFocus(
    val before: List<String?>,
    val focusedId: String?,
    val policy: ForgeCategoryFocusPolicy
)
