package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.MediaMetadataType

/**
 * Which catalog a cinematic catalog screen shows; each kind looks its metadata up under its own
 * [MediaMetadataType].
 */
enum class ForgeCatalogKind(val metadataType: MediaMetadataType) {
    Movies(MediaMetadataType.Movie),
    Series(MediaMetadataType.Series),
}
