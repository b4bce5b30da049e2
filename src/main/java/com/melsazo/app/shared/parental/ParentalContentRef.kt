/*
 * Pairs a CategoryCatalog with a string id.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.preferences.category.CategoryCatalog

data class ParentalContentRef(
    val catalog: CategoryCatalog,
    val id: String,
)
