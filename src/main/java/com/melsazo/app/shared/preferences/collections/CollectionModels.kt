package com.melsazo.app.shared.preferences.collections

// Maximum length of a collection name.
const val MAX_COLLECTION_NAME_LENGTH = 80

// Pairs each entry of the collection with its availability in the given snapshot.
fun UserCollection.resolve(snapshot: CollectionCatalogSnapshot): List<ResolvedCollectionEntry> =
    entries.map { ResolvedCollectionEntry(it, snapshot.availability(it.ref)) }
