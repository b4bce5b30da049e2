/*
 * Pairs an optional title and image URL for a collection item.
 */
package com.melsazo.app

data class ForgeCollectionItemInfo(
    val title: String?,
    val imageUrl: String?,
)
