package com.melsazo.app.shared.catalog.series

internal val seriesPosterFields: List<String> = listOf(
    "cover",
    "cover_big",
    "stream_icon",
)

/**
 * Only JSON's four whitespace characters count; an end-of-stream -1 returns false.
 */
internal fun Int.isJsonWhitespace(): Boolean =
    this == ' '.code ||
        this == '\n'.code ||
        this == '\r'.code ||
        this == '\t'.code
