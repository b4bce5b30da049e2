/*
 * Tracks at most one pending focus request, tagged with the generation of the guide opening it
 * belongs to; open or request replaces it, and consumeWhenRegistered clears it once a matching
 * category registers.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

class GuideCategoryFocusSession {
    var pending: GuideCategoryFocusRequest? = null
        private set

    fun open(
        openGeneration: Int,
        activeCategoryId: LiveCategoryId?,
        available: List<GuideCategoryEntry>,
    ): LiveCategoryId? {
        // The active id is kept only if it is still listed, otherwise the first entry is used; an
        // empty list gives null and clears pending.
        val target =
            activeCategoryId?.takeIf { active -> available.any { it.id == active } }
                ?: available.firstOrNull()?.id
        pending = target?.let { GuideCategoryFocusRequest(openGeneration, it) }
        return target
    }

    fun request(
        openGeneration: Int,
        categoryId: LiveCategoryId,
    ) {
        pending = GuideCategoryFocusRequest(openGeneration, categoryId)
    }

    fun consumeWhenRegistered(
        openGeneration: Int,
        categoryId: LiveCategoryId,
    ): Boolean {
        val request = pending ?: return false
        // A different generation means the registration is from an older opening, so it cannot
        // consume the newer request.
        if (request.openGeneration != openGeneration || request.categoryId != categoryId) return false
        pending = null
        return true
    }

    fun cancel() {
        pending = null
    }
}
