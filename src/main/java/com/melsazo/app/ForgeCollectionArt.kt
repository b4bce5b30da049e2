/*
 * Models collection artwork as either a poster or a named logo, each linking one collection member
 * to an image URL.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemRef

sealed interface ForgeCollectionArt {
    val ref: CollectionItemRef
    val url: String

    data class Poster(
        override val ref: CollectionItemRef,
        override val url: String,
    ) : ForgeCollectionArt

    data class Logo(
        override val ref: CollectionItemRef,
        override val url: String,
        val name: String,
    ) : ForgeCollectionArt
}
