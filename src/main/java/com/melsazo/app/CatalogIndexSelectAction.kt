/*
 * Binds one category so onSelect is called with its id.
 */
package com.melsazo.app

internal class CatalogIndexSelectAction(
    private val onSelect: (String) -> Unit,
    private val category: ForgeCatalogCategory,
) : () -> Unit {
    override fun invoke() = onSelect(category.id)
}
