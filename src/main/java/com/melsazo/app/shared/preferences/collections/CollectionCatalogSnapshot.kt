package com.melsazo.app.shared.preferences.collections

// Loaded provider ids per item type. A ref whose type has no loaded set is `Unresolved`;
// a ref whose id is missing from its type's loaded set is `TemporarilyUnavailable`.
class CollectionCatalogSnapshot internal constructor(
    private val loaded: Map<CollectionItemType, Set<String>>,
) {
    fun availability(ref: CollectionItemRef): CollectionItemAvailability {
        // A missing type means its catalog is not loaded; a loaded but empty set makes every ref
        // TemporarilyUnavailable.
        val ids = loaded[ref.type] ?: return CollectionItemAvailability.Unresolved
        return if (ref.providerId in ids) CollectionItemAvailability.Available
        else CollectionItemAvailability.TemporarilyUnavailable
    }

    companion object {
        val Empty = CollectionCatalogSnapshot(emptyMap())
    }
}
