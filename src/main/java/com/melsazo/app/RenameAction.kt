/*
 * Builds a deferred action that saves alias as the name of renameRow's entry.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryScope

internal fun RenameAction(
    gateway: ForgeCategoryPreferencesGateway,
    scope: CategoryScope,
    renameRow: ForgeCategoryRow,
    alias: String,
): suspend () -> Unit = {
    gateway.rename(scope, renameRow.entry, alias)
}
