/*
 * Live category with an optional parent id, which is null unless a parent is given.
 */
package com.melsazo.app.shared.catalog.live

public data class LiveCategory(
    val id: LiveCategoryId,
    val name: String,
    val parentId: LiveCategoryId? = null,
)
