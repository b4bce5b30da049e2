/*
 * Wraps a stream URL, readable only through useUrl and hidden by toString, plus optional
 * telemetry. A source built by from has no permit and reports unauthorized. withPermit returns a
 * copy whose authorization re-runs the permit on every query.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.telemetry.PlaybackTelemetryContext

class PlaybackSource private constructor(
    private val url: String,
    internal val telemetry: PlaybackTelemetryContext?,
    private val permit: (() -> Boolean)? = null,
    private val identity: PlaybackMediaIdentity? = null,
) {
    fun authorizedForTv(): Boolean = permit?.invoke() == true

    fun authorizedConnectionId(): ConnectionId? = authorizedMediaIdentity()?.connectionId

    fun authorizedMediaIdentity(): PlaybackMediaIdentity? =
        identity?.takeIf { authorizedForTv() }

    internal fun withPermit(permit: () -> Boolean, identity: PlaybackMediaIdentity): PlaybackSource =
        PlaybackSource(url, telemetry, permit, identity)

    fun <T> useUrl(block: (String) -> T): T = block(url)

    override fun toString(): String = "PlaybackSource([redacted])"

    /**
     * The permit is compared by reference, so a source and its permitted copy with the same URL
     * are not equal. hashCode uses only the URL, which stays consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is PlaybackSource && url == other.url && permit === other.permit

    override fun hashCode(): Int = url.hashCode()

    companion object {
        internal fun from(
            url: String,
            telemetry: PlaybackTelemetryContext? = null,
        ): PlaybackSource = PlaybackSource(url, telemetry)
    }
}
