package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionId

/** One picker row: a collection and whether the target item is in it. */
data class ForgeCollectionPickerRow(
    val id: CollectionId,
    val name: String,
    val member: Boolean,
    val itemCount: Int,
)
