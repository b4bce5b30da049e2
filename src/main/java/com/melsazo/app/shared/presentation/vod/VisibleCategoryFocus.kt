/*
 * Pairs a focused category id with its index in the visible list.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCategoryId

data class VisibleCategoryFocus(
    val id: VodCategoryId,
    val index: Int,
)
