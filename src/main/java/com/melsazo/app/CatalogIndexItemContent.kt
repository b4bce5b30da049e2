/*
 * Draws one entry of the category index: an optional group header, then a CatalogCategoryRow wired
 * with select, manage, focus and key handlers. The class holds values shared by the whole list and
 * is invoked once per index. Each handler is a small callable object inside remember, keyed on its
 * inputs, so recomposition reuses the same instance until one of those inputs changes.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent

internal class CatalogIndexItemContent(
    private val items: List<ForgeCatalogCategory>,
    private val categoryFocusId: String?,
    private val showProviderHeader: Boolean,
    private val firstProvider: Int,
    private val state: ForgeCatalogState,
    private val onSelect: (String) -> Unit,
    private val onManage: ((String) -> Unit)?,
    private val categoryFocus: FocusRequester,
    private val onCategoryFocused: (String) -> Unit,
    private val onFirstCategoryUp: () -> Unit,
    private val onRight: () -> Unit,
    private val categories: List<ForgeCatalogCategory>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Only a row whose id matches categoryFocusId attaches categoryFocus, so requests on that
        // FocusRequester land on that row.
        val isFocused = category.id == categoryFocusId
        Column {
            // The header appears only above the row at position firstProvider, and only when
            // showProviderHeader is true.
            if (showProviderHeader && index == firstProvider) CategoryGroupHeader()
            CatalogCategoryRow(
                state.kind,
                categoryDisplayName(state.kind, category),
                category.virtual,
                category.id == state.selectedCategoryId,
                remember(onSelect, category) { CatalogIndexSelectAction(onSelect, category) },
                if (onManage != null && category.virtual == null) {
                    remember(onManage, category) { CatalogIndexManageAction(onManage, category) }
                } else {
                    null
                },
                category.id,
                Modifier
                    .then(if (isFocused) Modifier.focusRequester(categoryFocus) else Modifier)
                    .onFocusChanged(remember(onCategoryFocused, category) {
                        CatalogIndexFocusHandler(onCategoryFocused, category)
                    })
                    .onPreviewKeyEvent(remember(index, onFirstCategoryUp, onRight, categories) {
                        CatalogIndexKeyHandler(index, onFirstCategoryUp, onRight, categories)
                    }),
            )
        }
    }
}
