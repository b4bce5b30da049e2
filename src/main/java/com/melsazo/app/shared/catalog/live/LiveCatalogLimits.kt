package com.melsazo.app.shared.catalog.live

/** Size bounds applied while reading provider catalog responses. */
data class LiveCatalogLimits(
    val maxXtreamCategoriesBytes: Int = 2 * 1024 * 1024,
    val maxXtreamChannelsBytes: Long = 96L * 1024L * 1024L,
    val maxM3uPlaylistBytes: Long = 96L * 1024L * 1024L,
    val maxLineLength: Int = 16 * 1024,
    val maxXtreamObjectBytes: Int = 64 * 1024,
    val readBufferBytes: Int = 16 * 1024,
)
