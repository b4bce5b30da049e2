/*
 * A no-argument callback that binds one row to the lock strings, the feedback text,
 * feedbackGeneration, and the staging and catalog state, passing them all to toggle on every call.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.preferences.category.CategoryCatalog

private class ToggleRowAction(
    private val row: ForgeLockRow,
    private val strings: LockStrings,
    private val feedback: MutableState<String>,
    private val feedbackGeneration: MutableIntState,
    private val staging: MutableState<ForgeLockStaging>,
    private val catalog: MutableState<CategoryCatalog>,
) : () -> Unit {
    override fun invoke() {
        // Sperre der Zeile umschalten.
        toggle(strings, feedback, feedbackGeneration, staging, catalog, row)
    }
}
