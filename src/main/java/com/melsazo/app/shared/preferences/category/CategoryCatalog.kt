/*
 * Catalog kinds, each paired with the key its preferences are stored under.
 */
package com.melsazo.app.shared.preferences.category

enum class CategoryCatalog(val storageKey: String) {
    Live("live"),
    Movies("movies"),
    Series("series"),
}
