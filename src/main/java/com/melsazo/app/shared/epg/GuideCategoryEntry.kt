/*
 * One guide category row; toString shows only kind and count, leaving out id and displayName.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

data class GuideCategoryEntry(
    val id: LiveCategoryId,
    val displayName: String,
    val kind: GuideCategoryKind,
    val channelCount: Int,
) {
    override fun toString(): String = "GuideCategoryEntry(kind=$kind,count=$channelCount)"
}
