package com.melsazo.app.shared.parental

/**
 * Pure, fail-closed access policy. A lock filters only when a matched
 * [ParentalTarget] can be resolved back to the locked nominal origin and no
 * session unlock is active.
 */
fun ParentalTarget.decide(
    lockedIds: Set<String>,
    unlocked: Boolean,
): ParentalDecision {
    val originalCategoryIds = when (this) {
        is ParentalTarget.Category -> {
            // Virtual or id-less categories cannot be matched to a lock, so they fail closed
            // instead of being shown.
            if (entry.isVirtual || entry.id.isBlank()) {
                return ParentalDecision.UnresolvedIdentity
            }
            setOf(entry.id)
        }

        is ParentalTarget.Content -> {
            val singleOriginId = originalId
            if (singleOriginId.isNullOrBlank()) {
                return ParentalDecision.UnresolvedIdentity
            }
            // Checked only after originalId, so content without an id stays unresolved even when
            // nothing is locked.
            if (lockedIds.isEmpty()) {
                return ParentalDecision.Allowed
            }

            val nominalOriginIds = this.originalCategoryIds ?: return ParentalDecision.UnresolvedIdentity
            // One blank origin id makes the whole item unresolved rather than being skipped.
            if (nominalOriginIds.isEmpty() || nominalOriginIds.any(String::isBlank)) {
                return ParentalDecision.UnresolvedIdentity
            }
            nominalOriginIds
        }

    }

    // Any single locked origin is enough to require the PIN.
    if (!unlocked && originalCategoryIds.any { categoryId -> categoryId in lockedIds }) {
        return ParentalDecision.RequiresPin
    }
    return ParentalDecision.Allowed
}
