package com.melsazo.app.shared.catalog.vod

/** Size budget for reading VOD movie details. */
public data class VodMovieDetailsLimits(
    public val maxPayloadBytes: Int = 1_048_576,
    public val readBufferBytes: Int = 8_192,
)
