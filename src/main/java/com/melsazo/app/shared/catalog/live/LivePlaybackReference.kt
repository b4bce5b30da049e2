/*
 * Describes how a live channel is played: either an Xtream stream id with an optional container
 * extension, or an M3U stream URL held privately.
 */
package com.melsazo.app.shared.catalog.live

public sealed interface LivePlaybackReference {
    public data class XtreamLiveReference(
        val streamId: Long,
        val containerExtension: String?,
    ) : LivePlaybackReference

    // The stream URL may carry credentials, so it is only exposed through useUrl and never printed.
    public class M3uStreamReference private constructor(private val secretUrl: String) : LivePlaybackReference {
        /**
         * Returns whatever the block computes from the URL, since no getter exposes it.
         */
        public fun <T> useUrl(block: (String) -> T): T = block(secretUrl)

        override fun toString(): String = "M3uStreamReference([redacted])"

        public companion object {
            public fun from(url: String): M3uStreamReference = M3uStreamReference(url)
        }

        /**
         * Equality and hashing still use the hidden URL, so references with the same URL are
         * equal.
         */
        override fun equals(other: Any?): Boolean = other is M3uStreamReference && secretUrl == other.secretUrl
        override fun hashCode(): Int = secretUrl.hashCode()
    }
}
