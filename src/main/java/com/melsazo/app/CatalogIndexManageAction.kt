/*
 * Binds one category so manage is called with its id.
 */
package com.melsazo.app

internal class CatalogIndexManageAction(
    private val manage: (String) -> Unit,
    private val category: ForgeCatalogCategory,
) : () -> Unit {
    override fun invoke() = manage(category.id)
}
