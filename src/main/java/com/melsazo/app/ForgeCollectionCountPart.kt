package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemType

/** A member count for one content type. */
internal data class ForgeCollectionCountPart(
    val type: CollectionItemType?,
    val count: Int,
)
