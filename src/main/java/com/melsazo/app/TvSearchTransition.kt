/*
 * Carries the next search state and a consumed flag; focus request defaults false, restore target
 * null.
 */
package com.melsazo.app

internal data class TvSearchTransition(
    val state: TvSearchState,
    val consumed: Boolean,
    val requestEditorFocus: Boolean = false,
    val restoreWrapperFocus: String? = null,
)
