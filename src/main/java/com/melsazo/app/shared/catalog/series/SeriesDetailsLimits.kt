/*
 * Size caps and read-buffer size for series-details payloads and their contents.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesDetailsLimits(
    val maxPayloadBytes: Int = 8 * 1_024 * 1_024,
    val readBufferBytes: Int = 16_384,
    val maxSeasons: Int = 1_000,
    val maxEpisodes: Int = 20_000,
)
