/*
 * Timeouts are in milliseconds; by default the body is capped at 128 MiB transferred and 512 MiB
 * decompressed.
 */
package com.melsazo.app.shared.epg

data class EpgDownloadPolicy(
    val connectTimeoutMillis: Long = 15_000,
    val socketTimeoutMillis: Long = 30_000,
    val requestTimeoutMillis: Long = 120_000,
    val maxTransferredBytes: Long = 128L * 1024 * 1024,
    val maxDecompressedBytes: Long = 512L * 1024 * 1024,
    val transportLineLimit: Int = 65_536
)
