package com.melsazo.app.shared.preferences.collections

/**
 * Result of decoding one connection's stored document. `Unreadable` means the
 * value could not be interpreted (corrupt JSON or an unsupported version).
 */
sealed interface DecodedCollections {
    data class Readable(
        val collections: List<UserCollection>,
        /** Stored titles/artwork for collected items. */
        val presentations: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
    ) : DecodedCollections
    /**
     * Distinct from an empty Readable, which is what a null stored value decodes to.
     */
    data object Unreadable : DecodedCollections
}
