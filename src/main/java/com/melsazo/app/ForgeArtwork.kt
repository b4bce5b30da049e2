package com.melsazo.app

/** Pairs an artwork URL with its kind. */
data class ForgeArtwork(val url: String, val kind: ForgeArtworkKind)
