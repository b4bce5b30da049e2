package com.melsazo.app.shared.preferences.collections

// A single item of a collection with its position and the time it was added.
data class CollectionEntry(val ref: CollectionItemRef, val order: Int, val addedAtMillis: Long)
