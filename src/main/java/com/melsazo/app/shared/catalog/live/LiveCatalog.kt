package com.melsazo.app.shared.catalog.live

/** Parsed live catalog: its categories and channels. */
data class LiveCatalog(
    val categories: List<LiveCategory>,
    val channels: List<LiveChannel>,
)

val uncategorizedCategory = LiveCategory(LiveCategoryId("uncategorized"), "Uncategorized")

/** FNV-1a-style 64-bit hash of the UTF-8 bytes of [value], appended to [prefix] in hex. */
internal fun stableM3uId(prefix: String, value: String): String {
    var hash = 1469598103934665603uL
    /**
     * ULong multiplication wraps modulo 2^64; equal inputs always give equal ids.
     */
    value.encodeToByteArray().forEach { byte ->
        hash = (hash xor byte.toUByte().toULong()) * 0x100000001b3uL
    }
    /**
     * Hex is unpadded, so suffix length varies.
     */
    return "$prefix-${hash.toString(16)}"
}
