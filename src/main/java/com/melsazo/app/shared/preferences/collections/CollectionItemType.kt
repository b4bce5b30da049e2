/*
 * Pairs each item kind with its persisted string key; fromStorageKey returns null for null or
 * unrecognized keys.
 */
package com.melsazo.app.shared.preferences.collections

// Item kinds a collection can hold.
enum class CollectionItemType(val storageKey: String) {
    Movie("movie"),
    Series("series"),
    Live("live");

    companion object {
        fun fromStorageKey(key: String?): CollectionItemType? = entries.firstOrNull { it.storageKey == key }
    }
}
