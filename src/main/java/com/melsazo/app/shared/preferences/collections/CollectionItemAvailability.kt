package com.melsazo.app.shared.preferences.collections

// Availability of a collection item against a catalog snapshot.
enum class CollectionItemAvailability {
    /**
     * The item's type is loaded and its id is in that set.
     */
    Available,

    // The catalog for this item's type is loaded, but the item is not in it.
    TemporarilyUnavailable,

    // No catalog is loaded for this item's type.
    Unresolved,
}
