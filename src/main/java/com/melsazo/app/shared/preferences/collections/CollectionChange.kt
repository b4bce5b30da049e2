package com.melsazo.app.shared.preferences.collections

// Outcome of a collection mutation.
enum class CollectionChange {
    Applied,
    Unchanged,
    CollectionNotFound,
    UnsupportedItemType,
    StorageUnavailable,
}
