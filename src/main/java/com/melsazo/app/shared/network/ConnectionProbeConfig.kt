package com.melsazo.app.shared.network

/** Timeouts and read limits used by connection probes. */
data class ConnectionProbeConfig(
    val connectTimeoutMillis: Long = 8_000L,
    val requestTimeoutMillis: Long = 12_000L,
    val socketTimeoutMillis: Long = 10_000L,
    val playlistPrefixBytes: Int = 16 * 1024,
    val m3uSignatureBytes: Int = 256
)
