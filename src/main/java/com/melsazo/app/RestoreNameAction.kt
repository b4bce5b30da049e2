/*
 * Builds a deferred action restoring the original name of renameRow's entry; exceptions reach the
 * caller.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryScope

internal fun RestoreNameAction(
    gateway: ForgeCategoryPreferencesGateway,
    scope: CategoryScope,
    renameRow: ForgeCategoryRow,
): suspend () -> Unit = {
    gateway.restoreName(scope, renameRow.entry)
}
