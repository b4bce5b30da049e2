/*
 * Status plus locked ids per catalog; by default nothing is locked and no unlock is active.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.preferences.category.CategoryCatalog

data class ParentalSettings(
    val status: ParentalStatus,
    val lockedCategories: Map<CategoryCatalog, Set<String>> = emptyMap(),
    val isUnlocked: Boolean = false,
)
