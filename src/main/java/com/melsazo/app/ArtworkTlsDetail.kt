/*
 * Formats a TLS failure as log fields; path lengths outside 0..3 print as 4+, and a null length
 * prints as unknown.
 */
package com.melsazo.app

data class ArtworkTlsDetail(val cause: ArtworkTlsCause, val pathLength: Int?, val chain: List<String>) {
    fun fields() = "tls=$cause certPath=${pathLength?.let { if (it in 0..3) it.toString() else "4+" } ?: "unknown"} chain=${chain.joinToString(">")}"
}
