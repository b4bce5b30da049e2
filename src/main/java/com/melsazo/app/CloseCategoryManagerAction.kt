/*
 * Packages the category manager's close step as a no-argument function object, holding the route,
 * return target and library-focus flag.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.preferences.category.CategoryCatalog

internal class CloseCategoryManagerAction(
    private val categoryManagerRoute: MutableState<ForgeCategoryManagementRoute>,
    private val categoryManagerReturn: MutableState<Pair<CategoryCatalog, String>?>,
    private val restoreLibraryFocus: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hands the captured state holders to closeCategoryManager on each call, so it sees their
     * current values.
     */
    override fun invoke() = closeCategoryManager(
        categoryManagerRoute,
        categoryManagerReturn,
        restoreLibraryFocus,
    )
}
