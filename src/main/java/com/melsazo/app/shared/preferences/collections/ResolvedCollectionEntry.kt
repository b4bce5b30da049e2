package com.melsazo.app.shared.preferences.collections

/** An entry paired with its availability. */
data class ResolvedCollectionEntry(
    val entry: CollectionEntry,
    val availability: CollectionItemAvailability,
)
